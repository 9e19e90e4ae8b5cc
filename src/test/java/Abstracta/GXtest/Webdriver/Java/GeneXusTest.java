/*
 * Checks the name-based control commands and the grid-cell commands against genexus.html. All
 * tests share one session with a 1-second implicit wait, and the page is reloaded before each
 * test. Controls are addressed by names such as &Name or BtnConfirm. Grid cells are addressed by
 * grid name, column control and a 1-based row number.
 */
package Abstracta.GXtest.Webdriver.Java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class GeneXusTest
{
  private static UITest eyes;

  @BeforeClass
  public static void start()
  {
    eyes = TestSupport.startChrome();
    eyes.setImplicitWaitTimeout(1);
  }

  @AfterClass
  public static void end()
  {
    eyes.end();
  }

  @Before
  public void openPage()
  {
    eyes.go("genexus.html");
  }

  @Test
  public void actsOnControlsByName()
  {
    eyes.type("&Name", "Ann");
    eyes.select("CustomerType", "Company");
    eyes.check("&Active");
    eyes.click("BtnConfirm");
    assertEquals("Saved Ann Company true", eyes.getControlText("TextBlockResult"));
    assertEquals("Ann", eyes.getControlValue("&Name"));
    assertTrue(eyes.isControlFocused("BtnConfirm"));
    assertFalse(eyes.isControlFocused("&Name"));
    assertTrue(eyes.isControlVisible("&Name"));
    assertFalse(eyes.isControlVisible("&Secret"));
    assertTrue(eyes.isControlEnabled("&Name"));
    assertFalse(eyes.isControlEnabled("&Code"));
    assertTrue(eyes.isControlPresent("CustomerType"));
    assertFalse(eyes.isControlPresent("Nothing"));
    assertTrue(eyes.isItemInList("CustomerType", "Person"));
    assertFalse(eyes.isItemInList("CustomerType", "Robot"));
    try
    {
      eyes.click("Nothing");
      fail("An unknown control must not be found");
    }
    catch (RuntimeException e)
    {
      // The not-found text is searched across the whole cause chain, since it may sit on an inner
      // exception instead of the outer one.
      assertTrue(ExceptionsHelper.getExceptionMessagesChain(e).contains("Control 'Nothing' not found in page"));
    }
  }

  @Test
  public void actsOnGridCells()
  {
    eyes.typeTable("Grid1", "&Quantity", 2, "7");
    eyes.selectTable("Grid1", "&Kind", 2, "Wholesale");
    eyes.checkTable("Grid1", "&Paid", 2);
    assertEquals("7", eyes.getControlValueTable("Grid1", "&Quantity", 2));
    assertEquals("Wholesale", eyes.getControlValueTable("Grid1", "&Kind", 2));
    assertEquals("", eyes.getControlValueTable("Grid1", "&Quantity", 1));
    assertEquals("Alice", eyes.getControlTextTable("Grid1", "CustomerName", 2));
    // Row 2 of the &Paid column is the element with id vPAID_0002, so the check is confirmed
    // directly in the page through a script.
    assertEquals("true", eyes.scriptEval("return document.getElementById('vPAID_0002').checked"));
    eyes.clickTableRow("Grid1", 3);
    assertEquals("Selected Grid1ContainerRow_0003", eyes.getControlText("TextBlockResult"));
    assertEquals(3, eyes.getTableRowsCount("Grid1"));
    // The grid starts unordered by Name. One header click is expected to sort it ascending, so the
    // descending check must then be false.
    assertFalse(eyes.isTableOrderedBy("Grid1", "Name", true));
    eyes.clickTableColumn("Grid1", "Name");
    assertTrue(eyes.isTableOrderedBy("Grid1", "Name", true));
    assertFalse(eyes.isTableOrderedBy("Grid1", "Name", false));
  }
}
