/*
 * Drives one shared browser session through commands.html to check element, alert, window, frame,
 * script, screenshot and verify commands. Logged outcomes are read back through TestSupport.field.
 * The session opens once per class with 1-second implicit and explicit waits. The page is reloaded
 * before each test, so page state from one test does not carry into the next. A failing command is
 * expected to throw a RuntimeException whose message ends in " failed".
 */
package Abstracta.GXtest.Webdriver.Java;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.NoSuchFrameException;
import org.openqa.selenium.NoSuchWindowException;

public class CommandsTest
{
  private static UITest eyes;

  @BeforeClass
  public static void start()
  {
    eyes = TestSupport.startChrome();
    eyes.setImplicitWaitTimeout(1);
    eyes.setExplicitWaitTimeout(1);
  }

  @AfterClass
  public static void end()
  {
    eyes.end();
  }

  @Before
  public void openPage()
  {
    eyes.go("commands.html");
  }

  /**
   * Passes only when the command throws such an exception. If the command returns normally, fail
   * raises an AssertionError, which is an Error and so escapes this catch.
   */
  private static void assertFails(Runnable command)
  {
    try
    {
      command.run();
      fail("The command must fail");
    }
    catch (RuntimeException e)
    {
      assertTrue(e.getMessage().endsWith(" failed"));
    }
  }

  @Test
  public void actsOnElements()
  {
    eyes.typeByID("text", "hello");
    // Braced text such as {ENTER} is expected to be sent as a key press, which submits the form.
    eyes.keysByName("q", "{ENTER}");
    assertEquals("Submitted hello", eyes.getTextByID("out"));
    eyes.clickByCSS(".one");
    assertEquals("Clicked", eyes.getTextByID("out"));
    eyes.doubleClickByXPath("//span[@id='twice']");
    assertEquals("Double clicked", eyes.getTextByID("out"));
    eyes.mouseMoveByLinkText("Hover me");
    assertEquals("Hovered", eyes.getTextByID("out"));
    eyes.selectByName("color", "Blue");
    assertEquals("Color Blue", eyes.getTextByID("out"));
    eyes.submitByID("text");
    assertEquals("Submitted hello", eyes.getTextByID("out"));
    eyes.editContentByCSS("#editor", "New");
    assertEquals("New", eyes.getTextByID("editor"));
    // editContent is expected to fail on the element with id text, while typing into the editor
    // div below succeeds.
    assertFails(() -> eyes.editContentByID("text", "New"));
    eyes.typeByID("editor", "Typed");
    assertEquals("Typed", eyes.getTextByID("editor"));
    eyes.typeByID("text", "{ENTER}");
    assertEquals("", eyes.getValueByName("q"));
  }

  @Test
  public void readsAndWritesElements()
  {
    assertEquals("Twice", eyes.getTextByXPath("//span[@id='twice']"));
    assertEquals("start", eyes.getValueByName("q"));
    assertEquals("Query", eyes.getAttributeByID("text", "title"));
    eyes.setAttributeByCSS("#text", "title", "Search");
    assertEquals("Search", eyes.getAttributeByCSS("#text", "title"));
  }

  @Test
  public void checksElementStates()
  {
    eyes.typeByID("text", "x");
    assertTrue(eyes.isElementFocusedByID("text"));
    assertFalse(eyes.isElementFocusedByCSS(".one"));
    assertTrue(eyes.isElementEnabledByName("q"));
    assertFalse(eyes.isElementEnabledByName("off"));
    assertTrue(eyes.isElementVisibleByXPath("//div[@id='editor']"));
    assertFalse(eyes.isElementVisibleByXPath("//div[@id='hidden']"));
    assertTrue(eyes.isElementPresentByLinkText("Hover me"));
    assertFalse(eyes.isElementPresentByCSS("#nothing"));
    assertTrue(eyes.appearText("Twice"));
    assertFalse(eyes.appearText("Absent"));
  }

  @Test
  public void waitsForElements()
  {
    eyes.clickByID("later");
    // The wait is raised to 5 seconds so the element revealed late by the click can appear. It is
    // then dropped back to 1 so the failing wait stays short.
    eyes.setExplicitWaitTimeout(5);
    eyes.waitByCSS(".late", true);
    eyes.setExplicitWaitTimeout(1);
    assertFails(() -> eyes.waitByXPath("//p[@id='never']", false));
  }

  @Test
  public void handlesAlerts() throws Exception
  {
    eyes.clickByID("alert");
    assertEquals("Watch out", eyes.getAlertText());
    eyes.alertAccept();
    eyes.clickByID("confirm");
    eyes.alertDismiss();
    assertEquals("Dismissed", eyes.getTextByID("out"));
    eyes.clickByID("prompt");
    eyes.alertSendKeys("Ann");
    eyes.alertAccept();
    assertEquals("Hello Ann", eyes.getTextByID("out"));
    // The password is logged masked as ****, so the lookup key uses the masked form.
    eyes.alertAuth("user", "secret");
    assertEquals("OK", TestSupport.field("AlertAuth(user,****)", "Result"));
  }

  @Test
  public void switchesWindowsAndFrames()
  {
    eyes.clickByID("open");
    // Window targets take several forms here. "1" and win_ser_1 reach the opened page,
    // win_ser_local reaches the original one, and "" leads back to the opened page after switching
    // away.
    eyes.switchWindow("1");
    assertEquals("Second page", eyes.getTitle());
    eyes.switchWindow("win_ser_local");
    assertEquals("Commands", eyes.getTitle());
    eyes.switchWindow("");
    assertEquals("Second page", eyes.getTitle());
    eyes.switchWindow("win_ser_local");
    eyes.switchWindow("win_ser_1");
    assertEquals("Second page", eyes.getTitle());
    // Closing the current window removes index 1, so the later switch to "1" must fail and leave
    // focus on the original page.
    eyes.closeWindow("");
    eyes.switchWindow("win_ser_local");
    assertEquals("Commands", eyes.getTitle());
    try
    {
      eyes.switchWindow("1");
      fail("A window that is not open must not be found");
    }
    catch (NoSuchWindowException e)
    {
      assertEquals("Commands", eyes.getTitle());
    }

    // Frame targets accept a name, index=N inside the current frame, relative=parent and
    // relative=top. An unknown frame throws without moving focus.
    eyes.switchFrame("outer");
    assertEquals("outer", eyes.getTextByID("where"));
    eyes.switchFrame("index=0");
    assertEquals("inner", eyes.getTextByID("where"));
    eyes.switchFrame("relative=parent");
    assertEquals("outer", eyes.getTextByID("where"));
    eyes.switchFrame("relative=top");
    assertEquals("top", eyes.getTextByID("where"));
    try
    {
      eyes.switchFrame("nowhere");
      fail("An unknown frame must not be found");
    }
    catch (NoSuchFrameException e)
    {
      assertEquals("top", eyes.getTextByID("where"));
    }
  }

  @Test
  public void verifies() throws Exception
  {
    // verify with a false second argument logs ERROR but continues. Plain verify(false) logs ERROR
    // and throws to stop the test.
    eyes.verify(true);
    eyes.verify(false, false);
    try
    {
      eyes.verify(false);
      fail("verify(false) must stop the test");
    }
    catch (RuntimeException e)
    {
      assertEquals("Verify(false) failed. Test execution stopped.", e.getMessage());
    }
    assertEquals("OK", TestSupport.field("Verify(true)", "Result"));
    assertEquals("ERROR", TestSupport.field("Verify(false, false)", "Result"));
    assertEquals("ERROR", TestSupport.field("Verify(false)", "Result"));
  }

  @Test
  public void evaluatesScripts()
  {
    assertEquals("Commands", eyes.scriptEval("return document.title"));
  }

  @Test
  public void takesScreenshotsAndPauses() throws Exception
  {
    Path image = Paths.get("target", "commands.png");
    Files.deleteIfExists(image);
    eyes.takeScreenshot(image.toString(), 0);
    // Only the first four bytes of the file are compared with pngSignature.
    byte[] pngSignature = { (byte) 0x89, 'P', 'N', 'G' };
    assertArrayEquals(pngSignature, Arrays.copyOf(Files.readAllBytes(image), 4));
    eyes.pauseFor(1);
    assertEquals("OK", TestSupport.field("PauseFor(1)", "Result"));
    // A one-second pause is expected to be logged with an Elapsed of 1000.
    assertEquals("1000", TestSupport.field("PauseFor(1)", "Elapsed"));
  }
}
