/*
 * Checks navigation and the results file in one Chrome session. A passing command is expected to
 * log OK with its obtained value. A failing command throws, logs ERROR with the driver's message,
 * and records the path of a saved screenshot. The last test writes a report directly through
 * XMLReporter with a blank folder.
 */
package Abstracta.GXtest.Webdriver.Java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import Abstracta.GXtest.Webdriver.Java.Results.XMLReporter;

public class PageTest
{
  private static UITest eyes;

  @BeforeClass
  public static void start()
  {
    eyes = TestSupport.startChrome();
  }

  @AfterClass
  public static void end()
  {
    eyes.end();
  }

  @Test
  public void navigates()
  {
    eyes.go("first.html");
    assertEquals("First page", eyes.getTitle());
    // go also accepts a full URL, built here from getBaseURL, and not only a path relative to the
    // base.
    eyes.go(eyes.getBaseURL() + "second.html");
    assertEquals("Second page", eyes.getTitle());
    eyes.goBack();
    assertEquals("First page", eyes.getTitle());
    eyes.goForward();
    eyes.refresh();
    assertEquals("Second page", eyes.getTitle());
    assertTrue(eyes.getSource().contains("<p id=\"marker\">Second page body</p>"));
  }

  @Test
  public void reportsEachCommand() throws Exception
  {
    eyes.go("first.html");
    eyes.getTitle();
    eyes.setImplicitWaitTimeout(1);
    try
    {
      eyes.getTextByID("missing");
      fail("getTextByID on a missing id must fail");
    }
    catch (RuntimeException e)
    {
      assertEquals("Command GetTextByID(missing) failed", e.getMessage());
    }
    finally
    {
      // The implicit wait is 1 second only for the failing lookup, and is set to 10 in finally
      // afterwards.
      eyes.setImplicitWaitTimeout(10);
    }
    assertEquals("Chrome", TestSupport.read().getElementsByTagName("Browser").item(0).getTextContent());
    assertEquals("OK", TestSupport.field("GetTitle()", "Result"));
    assertEquals("First page", TestSupport.field("GetTitle()", "Obtained"));
    assertEquals("ERROR", TestSupport.field("GetTextByID(missing)", "Result"));
    assertTrue(TestSupport.field("GetTextByID(missing)", "Info").contains("no such element"));
    String screenshot = TestSupport.field("GetTextByID(missing)", "Screenshot");
    // The screenshot name carries the Error prefix and the command name, and the file itself must
    // exist.
    assertTrue(screenshot.contains("gxtestScreenshot_Error_GetTextByID_"));
    assertTrue(Files.exists(Paths.get(screenshot)));
  }

  @Test
  public void reportsToTheWorkingFolderWhenNoFolderIsNamed() throws Exception
  {
    Path file = Paths.get(XMLReporter.RESULTS_FILE_NAME);
    Files.deleteIfExists(file);
    new XMLReporter(" ").ReportBrowser("Chrome");
    assertTrue(Files.exists(file));
    Files.delete(file);
  }
}
