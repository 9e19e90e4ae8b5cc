/*
 * Exercises session start-up for each browser name UITest accepts. Class setup points the gecko,
 * firefox and edge system properties at the STANDIN executable and launches two server processes
 * from it, on ports 4444 and 4723; class teardown destroys both. One test opens and closes a
 * session per browser, checks the Firefox version line printed to standard output, then drives a
 * remote session. The other checks the messages for a rejected browser name and a rejected URL.
 */
package Abstracta.GXtest.Webdriver.Java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class BrowsersTest
{
  private static final String STANDIN = "stubs/webdriver-standin";
  private static Process seleniumServer;
  private static Process appiumServer;

  @BeforeClass
  public static void startStandins() throws Exception
  {
    System.setProperty("webdriver.gecko.driver", STANDIN);
    System.setProperty("webdriver.firefox.bin", STANDIN);
    System.setProperty("webdriver.edge.driver", STANDIN);
    seleniumServer = startServer(4444);
    appiumServer = startServer(4723);
  }

  private static Process startServer(int port) throws Exception
  {
    // Server output and errors go to target/webdriver-standin-<port>.log. The port is then probed
    // with a socket every 100 ms, up to 100 tries, so start-up fails after about 10 seconds.
    Process server = new ProcessBuilder(STANDIN, "--port=" + port, "--url-base=/wd/hub").redirectErrorStream(true)
        .redirectOutput(new File("target", "webdriver-standin-" + port + ".log")).start();
    for (int tries = 0; tries < 100; tries++)
    {
      try (Socket socket = new Socket("localhost", port))
      {
        return server;
      }
      catch (IOException notYet)
      {
        Thread.sleep(100);
      }
    }
    throw new IllegalStateException("The stand-in did not start on port " + port);
  }

  @AfterClass
  public static void stopStandins()
  {
    seleniumServer.destroy();
    appiumServer.destroy();
  }

  private static UITest startIn(String browser)
  {
    UITest eyes = new UITest();
    // "remote" targets the server on port 4444 and requests a chrome browserName. Any other
    // non-null name goes to setBrowser, while null skips setBrowser entirely.
    if ("remote".equals(browser))
    {
      eyes.setRemoteWebDriver("http://localhost:4444/wd/hub");
      eyes.addCapability("browserName", "chrome");
    }
    else if (browser != null)
    {
      eyes.setBrowser(browser);
    }
    eyes.start();
    eyes.setBaseURL(TestSupport.PAGES);
    eyes.go("first.html");
    assertEquals("First page", eyes.getTitle());
    return eyes;
  }

  @Test
  public void opensAndClosesSessionsInEachBrowser()
  {
    for (String browser : new String[] { "chrome", "edge", "android", "ios", null })
    {
      startIn(browser).end();
    }
    // System.out is redirected to memory only around the Firefox session. The finally block
    // restores it, so a failure cannot leave output captured.
    PrintStream console = System.out;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    System.setOut(new PrintStream(log, true));
    try
    {
      startIn("firefox").end();
    }
    finally
    {
      System.setOut(console);
    }
    assertTrue(log.toString().matches("(?s).*Info: Mozilla Firefox version: \\d.*"));
    UITest eyes = startIn("remote");
    assertTrue(eyes.getLogTypesAsJSON().contains("browser"));
    eyes.maximize();
    eyes.setPageLoadTimeout(30);
    eyes.setImplicitWaitTimeout(1);
    eyes.setExplicitWaitTimeout(1);
    long started = System.currentTimeMillis();
    try
    {
      eyes.waitByID("missing", false);
      fail("A wait for a missing element must fail");
    }
    catch (RuntimeException e)
    {
      // With both waits set to 1 second, the failing wait must give up within 8 seconds.
      assertTrue(System.currentTimeMillis() - started < 8000);
    }
    // The server is killed before silentEnd, so the test expects ending a session with an
    // unreachable server not to throw.
    seleniumServer.destroy();
    eyes.silentEnd();
  }

  @Test
  public void refusesUnknownBrowsersAndMalformedUrls()
  {
    UITest eyes = new UITest();
    try
    {
      eyes.setBrowser("netscape");
      fail("An unknown browser must be refused");
    }
    catch (IllegalArgumentException e)
    {
      assertEquals("Unsupported browser 'netscape'", e.getMessage());
    }
    try
    {
      eyes.setRemoteWebDriver("localhost:4444");
      fail("A malformed URL must be refused");
    }
    catch (IllegalArgumentException e)
    {
      assertEquals("Invalid url localhost:4444", e.getMessage());
    }
  }
}
