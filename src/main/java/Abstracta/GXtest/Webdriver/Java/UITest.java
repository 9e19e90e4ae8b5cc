/*
 * Drives a desktop browser or a mobile app through Selenium WebDriver or Appium, and records each
 * test command as an Item handed to an XMLReporter. A caller picks a target with setBrowser or
 * setRemoteWebDriver, may then add capabilities and timeouts, and calls start, which builds the
 * driver and applies the stored timeouts; end or silentEnd quits it. Most public commands build a
 * name such as "Go(x)" with formatCommand and run their work through execAction or execFunction.
 * These first wait for the page to be idle via waitGenexus, then retry the work inside a
 * WebDriverWait, and report either success or, through processError, an error with a screenshot.
 * Element lookups are passed in as finder functions, so one private helper per command serves the
 * ID, name, CSS, XPath and link-text variants, while the control commands locate elements by
 * running gx.forminspector in the page.
 */
package Abstracta.GXtest.Webdriver.Java;

import Abstracta.GXtest.Webdriver.Java.Results.Item;
import Abstracta.GXtest.Webdriver.Java.Results.ResultType;
import Abstracta.GXtest.Webdriver.Java.Results.XMLReporter;

import com.google.common.base.Stopwatch;

import io.appium.java_client.android.AndroidDriver;
import io.appium.java_client.ios.IOSDriver;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.NoSuchFrameException;
import org.openqa.selenium.NoSuchWindowException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.edge.EdgeOptions;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.ie.InternetExplorerOptions;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.json.Json;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.FluentWait;
import org.openqa.selenium.support.ui.Select;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Suppresses the serialization warning raised by the anonymous HashMap subclass that the
 * double-brace initializer of KEYS_MAP creates.
 */
@SuppressWarnings("serial")
public class UITest
{
  /**
   * Formatted with a port number to give a hub address on this machine; start uses
   * DEFAULT_SELENIUM_PORT when no browser was chosen, and setBrowser uses DEFAULT_APPIUM_PORT for
   * Android and iOS.
   */
  private static final String LOCAL_HUB_URL_TEMPLATE = "http://localhost:%d/wd/hub";
  private static final int DEFAULT_SELENIUM_PORT = 4444;
  private static final int DEFAULT_APPIUM_PORT = 4723;

  /**
   * Maps brace tokens to WebDriver keys. applyKeys substitutes only when the whole text equals a
   * key here, case included, so "{ENTER}" becomes the Enter key while "abc{ENTER}" or "{enter}" is
   * typed literally. Several aliases, such as {BS}, {BKSP} and {BACKSPACE}, share one key.
   * typeTextToElement also checks membership here to skip its script fallback for key tokens.
   */
  private static Map<String, Keys> KEYS_MAP = new HashMap<String, Keys>()
  {
    {
      put("{NULL}", Keys.NULL);
      put("{CANCEL}", Keys.CANCEL);
      put("{HELP}", Keys.HELP);
      put("{BACKSPACE}", Keys.BACK_SPACE);
      put("{BS}", Keys.BACK_SPACE);
      put("{BKSP}", Keys.BACK_SPACE);
      put("{BACK_SPACE}", Keys.BACK_SPACE);
      put("{TAB}", Keys.TAB);
      put("{CLEAR}", Keys.CLEAR);
      put("{RETURN}", Keys.RETURN);
      put("{ENTER}", Keys.ENTER);
      put("{SHIFT}", Keys.SHIFT);
      put("{CONTROL}", Keys.CONTROL);
      put("{ALT}", Keys.ALT);
      put("{PAUSE}", Keys.PAUSE);
      put("{ESC}", Keys.ESCAPE);
      put("{ESCAPE}", Keys.ESCAPE);
      put("{SPACE}", Keys.SPACE);
      put("{PGUP}", Keys.PAGE_UP);
      put("{PAGE_UP}", Keys.PAGE_UP);
      put("{PGDN}", Keys.PAGE_DOWN);
      put("{PAGE_DOWN}", Keys.PAGE_DOWN);
      put("{END}", Keys.END);
      put("{HOME}", Keys.HOME);
      put("{LEFT}", Keys.LEFT);
      put("{UP}", Keys.UP);
      put("{RIGHT}", Keys.RIGHT);
      put("{DOWN}", Keys.DOWN);
      put("{INSERT}", Keys.INSERT);
      put("{INS}", Keys.INSERT);
      put("{DELETE}", Keys.DELETE);
      put("{DEL}", Keys.DELETE);
      put("{SEMICOLON}", Keys.SEMICOLON);
      put("{EQUAL}", Keys.EQUALS);
      put("{EQUALS}", Keys.EQUALS);
      put("{NUMPAD0}", Keys.NUMPAD0);
      put("{NUMPAD1}", Keys.NUMPAD1);
      put("{NUMPAD2}", Keys.NUMPAD2);
      put("{NUMPAD3}", Keys.NUMPAD3);
      put("{NUMPAD4}", Keys.NUMPAD4);
      put("{NUMPAD5}", Keys.NUMPAD5);
      put("{NUMPAD6}", Keys.NUMPAD6);
      put("{NUMPAD7}", Keys.NUMPAD7);
      put("{NUMPAD8}", Keys.NUMPAD8);
      put("{NUMPAD9}", Keys.NUMPAD9);
      put("{MULTIPLY}", Keys.MULTIPLY);
      put("{ADD}", Keys.ADD);
      put("{SEPARATOR}", Keys.SEPARATOR);
      put("{SUBTRACT}", Keys.SUBTRACT);
      put("{DECIMAL}", Keys.DECIMAL);
      put("{DIVIDE}", Keys.DIVIDE);
      put("{F1}", Keys.F1);
      put("{F2}", Keys.F2);
      put("{F3}", Keys.F3);
      put("{F4}", Keys.F4);
      put("{F5}", Keys.F5);
      put("{F6}", Keys.F6);
      put("{F7}", Keys.F7);
      put("{F8}", Keys.F8);
      put("{F9}", Keys.F9);
      put("{F10}", Keys.F10);
      put("{F11}", Keys.F11);
      put("{F12}", Keys.F12);
      put("{META}", Keys.META);
      put("{COMMAND}", Keys.COMMAND);
    }
  };

  /**
   * Set by start and cleared by end or silentEnd; those two read it so that a second call does
   * nothing.
   */
  private boolean running = false;
  /**
   * Null until start; nearly every command dereferences it, so start must have run first.
   */
  private RemoteWebDriver driver;
  /**
   * Null until setBrowser runs, either directly or through setRemoteWebDriver; start falls back to
   * a remote driver on the local Selenium port while it is still null.
   */
  private Browser browser;
  /**
   * Hub or Appium server address, read only when building the Remote, Android and iOS drivers.
   */
  private URL remoteUrl;
  /**
   * Prefix that go adds to any url without "://".
   */
  private String baseUrl = "";

  /**
   * Created by setBrowser with the options type that getDriverFor later casts it to. addCapability
   * therefore needs a browser chosen first, and calling setBrowser again discards capabilities
   * already added.
   */
  private MutableCapabilities driverOptions;
  /**
   * In seconds; used only by waitForElement as the timeout of its own inner wait.
   */
  private double explicitWaitTimeout = 10.0;
  /**
   * In seconds. Besides being the driver's implicit wait, it bounds the retry wait of execAction
   * and execFunction, the element wait in execElementAction and the ready wait in waitGenexus,
   * each truncated to whole seconds there.
   */
  private double implicitWaitTimeout = 10.0;
  /**
   * In seconds; applied to the driver by start, or at once by setPageLoadTimeout when a driver
   * already exists.
   */
  private double pageLoadTimeout = 60.0;

  /**
   * Set by start when a wait.js file exists in the working directory; waitFileScript then replaces
   * the built-in readiness script in getGeneXusReady.
   */
  private boolean waitFileExists = false;
  private String waitFileScript = "";
  /**
   * Caches the handle bound to each "win_ser_" window ID on its first use in getWindowHandleFor;
   * entries are never removed here, so a name keeps pointing at the same window for the life of
   * this object.
   */
  private Map<String, String> windows = new HashMap<>();

  /**
   * True after switching into a frame by index or name, or to the parent, and false after
   * returning to the top document; clickElement reads it to decide whether to click by script on
   * Firefox.
   */
  private boolean iframe = false;

  /**
   * Receives every reported command Item; stays null when the constructor cannot read its
   * configuration file.
   */
  private XMLReporter _xmlReporter;

  /**
   * Target kinds produced by GetBrowserFromString; Unknown stands for null and unrecognized names
   * and is rejected by setBrowser.
   */
  private enum Browser
  {
    Unknown,
    IE,
    Chrome,
    Firefox,
    Edge,
    Android,
    iOS,
    Remote
  }

  /**
   * Reads the executingEnvPath.gxtest file under the directory named by the APPDATA environment
   * variable and passes its whole text to the XMLReporter. An IOException is only logged, which
   * leaves _xmlReporter null, and start needs the reporter.
   */
  public UITest()
  {
    try
    {
      _xmlReporter = new XMLReporter(new String(
          Files.readAllBytes(Paths.get(System.getenv("APPDATA"), "executingEnvPath.gxtest"))));
    } catch (IOException ex)
    {
      LogError("Exception constructor: " + ex.getMessage());
    }
  }

  /**
   * Runs when the object is finalized; destroy(true) quits any driver without waiting for the
   * page, and any failure is logged rather than thrown.
   */
  @Override
  public void finalize()
  {
    try
    {
      destroy(true);
    } catch (Exception e)
    {
      LogError("Destroy Exception: " + e.toString());
    }
  }

  // region init start maximize

  public void setBrowser(String browser)
  {
    // Maps the name to a Browser and creates a fresh options object of the matching type. A null
    // or unrecognized name becomes Unknown, falls through to the default branch and throws
    // IllegalArgumentException.
    this.browser = GetBrowserFromString(browser);
    switch (this.browser)
    {
      case Chrome:
        driverOptions = new ChromeOptions();
        break;
      case Firefox:
        driverOptions = new FirefoxOptions();
        break;
      case Edge:
        driverOptions = new EdgeOptions();
        break;
      case IE:
        driverOptions = new InternetExplorerOptions();
        ((InternetExplorerOptions) driverOptions).ignoreZoomSettings();
        break;
      case Remote:
        driverOptions = new MutableCapabilities();
        break;
      // Mobile targets always connect through a server; the default address uses the local Appium
      // port. setRemoteWebDriver keeps the browser as mobile because isMobile is already true at
      // this point, so calling it afterwards selects another server.
      case Android:
      case iOS:
        driverOptions = new MutableCapabilities();
        setRemoteWebDriver(String.format(LOCAL_HUB_URL_TEMPLATE, DEFAULT_APPIUM_PORT));
        break;
      default:
        throw new IllegalArgumentException(String.format("Unsupported browser '%s'", browser));
    }
  }

  public void setRemoteWebDriver(String url)
  {
    // For non-mobile targets the browser is switched to Remote, which also replaces driverOptions,
    // so capabilities must be added after this call.
    if (!isMobile())
    {
      setBrowser("remote");
    }
    try
    {
      // A malformed address is rethrown as IllegalArgumentException with the cause attached.
      this.remoteUrl = new URL(url);
    } catch (MalformedURLException e)
    {
      throw new IllegalArgumentException("Invalid url " + url, e);
    }
  }

  public String getBaseURL()
  {
    return baseUrl;
  }

  public void setBaseURL(String url)
  {
    this.baseUrl = url;
  }

  /**
   * Lets mobile targets keep their browser in setRemoteWebDriver, and makes maximize skip them.
   */
  private boolean isMobile()
  {
    return this.browser == Browser.Android || this.browser == Browser.iOS;
  }

  public void addCapability(String capabilityName, String capabilityValue)
  {
    // Requires setBrowser or setRemoteWebDriver to have run, since driverOptions is null before
    // that; every value is stored as a string.
    this.driverOptions.setCapability(capabilityName, capabilityValue);
  }

  public void start()
  {
    // Set before the driver is built, so end and silentEnd still reset the flag if driver creation
    // below throws.
    this.running = true;
    LogInfo(String.format("This test will run in %s browser.", this.browser));
    // With no browser chosen, a remote driver on the default local Selenium port is used.
    if (this.browser == null)
    {
      setRemoteWebDriver(String.format(LOCAL_HUB_URL_TEMPLATE, DEFAULT_SELENIUM_PORT));
    }
    // Needs the reporter created by the constructor.
    this._xmlReporter.ReportBrowser(this.browser.toString());

    this.driver = getDriverFor(this.browser);
    LogInfo(GetBrowserInfo());

    // Timeouts set before start were only stored; here they are applied to the new driver.
    setImplicitWaitTimeout(this.implicitWaitTimeout);
    LogInfo(String.format("Implicit timeout: %.0f seconds.", implicitWaitTimeout));

    setPageLoadTimeout(this.pageLoadTimeout);
    LogInfo(String.format("Page load timeout: %.0f seconds.", pageLoadTimeout));

    // wait.js is read from the current working directory on each start; a read error is ignored
    // and leaves waitFileScript unchanged.
    File f = new File("wait.js");
    waitFileExists = f.exists();
    if (waitFileExists)
    {
      try
      {
        byte[] encoded = Files.readAllBytes(Paths.get("wait.js"));
        waitFileScript = new String(encoded);
      }
      catch (Exception e)
      {
      }
    }
  }

  /**
   * The casts rely on setBrowser having created driverOptions of the matching type for the same
   * browser.
   */
  private RemoteWebDriver getDriverFor(Browser browser)
  {
    switch (browser)
    {
      case Chrome:
        return new ChromeDriver((ChromeOptions) driverOptions);
      case Firefox:
      {
        // Sets the system property that sends the Firefox driver's log output to firefoxLog.log
        // before the driver is created.
        System.setProperty("webdriver.firefox.logfile", "firefoxLog.log");
        return new FirefoxDriver((FirefoxOptions) driverOptions);
      }
      case Edge:
      {
        return new EdgeDriver((EdgeOptions) driverOptions);
      }
      case IE:
        return new InternetExplorerDriver((InternetExplorerOptions) driverOptions);
      case Remote:
        // Remote, Android and iOS need remoteUrl, which setRemoteWebDriver sets.
        return new RemoteWebDriver(this.remoteUrl, driverOptions);
      case Android:
        return new AndroidDriver<>(this.remoteUrl, driverOptions);
      case iOS:
        return new IOSDriver<>(this.remoteUrl, driverOptions);
      default:
        throw new IllegalArgumentException("Invalid browser " + browser);
    }
  }

  public void end()
  {
    // Exceptions from destroy propagate and leave running true; silentEnd is the variant that
    // swallows them.
    if (this.running)
    {
      destroy(false);
      this.running = false;
    }
  }

  public void silentEnd()
  {
    if (this.running)
    {
      // Any failure while waiting or quitting is discarded, and running is cleared either way.
      try
      {
        destroy(false);
      }
      catch (Exception e)
      {
      }
      this.running = false;
    }
  }

  private void destroy(boolean onDispose)
  {
    // With onDispose false, the page is first given time to reach its ready state through
    // waitGenexus before quitting; finalize passes true to skip that wait.
    if (this.driver != null)
    {
      if (!onDispose)
      {
        waitGenexus();
      }
      this.driver.quit();
    }
  }

  public void maximize()
  {
    // Does nothing before start and for Android or iOS targets.
    if (this.driver != null && !isMobile())
    {
      this.driver.manage().window().maximize();
    }
  }

  public void pauseFor(double seconds) throws InterruptedException
  {
    // Logged with no decimals, so a 1.5 second pause prints as 2 while the sleep below lasts 1500
    // ms.
    LogAction(String.format("Execution paused for %.0f seconds.", seconds));
    Thread.sleep(secsToMillis(seconds));
    Item Command = new Item("PauseFor", String.format("%.0f", seconds));
    Command.Result = ResultType.OK;
    // The reported time is the requested pause, not a measured one.
    Command.Elapsed = seconds * 1000;
    this._xmlReporter.ReportCommandResult(Command);
    LogInfo("Execution resumed.");
  }

  /**
   * Truncates toward zero: 2.5 gives 2500, and 0.0004 gives 0.
   */
  private long secsToMillis(double seconds)
  {
    return (long) (seconds * 1000);
  }

  public String takeScreenshot(String filePath, int imageFormat)
  {
    // The driver writes the screenshot to a temporary file, which is copied over filePath,
    // replacing any existing file. An IOException is wrapped as unchecked so it can leave the
    // lambda; WebDriverWait does not ignore it, so the command fails at once.
    return execAction(formatCommand("TakeScreenshot", filePath), () ->
    {
      File scrFile = this.driver.getScreenshotAs(OutputType.FILE);
      try
      {
        Files.copy(scrFile.toPath(), Paths.get(filePath), StandardCopyOption.REPLACE_EXISTING);
        return "";
      } catch (IOException e)
      {
        throw new UncheckedIOException(e);
      }
    });
  }

  /**
   * Joins the arguments with commas and no spaces: ("Go", "a", "b") gives "Go(a,b)", and no
   * arguments gives "Go()".
   */
  private String formatCommand(String commandName, String... args)
  {
    return commandName + "(" + String.join(",", args) + ")";
  }

  // endregion

  // region GXtest Commands

  private String execAction(String actionId, Runnable action)
  {
    // Adapts a void action so that it yields an empty string, which execAction reports as the
    // obtained value.
    return execAction(actionId, () ->
    {
      action.run();
      return "";
    });
  }

  /**
   * Runs one reported command: it waits for the page, then calls the action inside a WebDriverWait
   * with the implicit timeout. Wrapping the result in Optional makes every completed call count as
   * success, even a null result. The wait therefore retries only while the action throws
   * StaleElementReferenceException or a NotFoundException such as NoSuchElementException, which
   * WebDriverWait ignores by default. Any other exception, or the timeout, is reported as an error
   * with a screenshot and rethrown as a RuntimeException naming the command.
   */
  private String execAction(String actionId, Supplier<String> action)
  {
    Item commandResult = new Item(actionId);
    Stopwatch actionTime = Stopwatch.createStarted();
    try
    {
      // Alert commands skip the readiness wait, so no page script is run while a dialog is open.
      if (!actionId.contains("Alert"))
      {
        waitGenexus();
      }
      LogAction(String.format("%s started", actionId));
      // The timeout is truncated to whole seconds, so 2.5 gives a 2 second wait.
      String result = new WebDriverWait(this.driver, (long) this.implicitWaitTimeout).ignoring(StaleElementReferenceException.class)
          .until(t -> Optional.ofNullable(action.get())).orElse(null);
      long timeItTook = actionTime.elapsed(TimeUnit.MILLISECONDS);
      commandResult.Elapsed = timeItTook;
      commandResult.Result = ResultType.OK;
      commandResult.Obtained = result;
      LogAction(String.format("%s=> %s took %dms", actionId, commandResult.Obtained, timeItTook));
      this._xmlReporter.ReportCommandResult(commandResult);
      return result;
    } catch (Exception ex)
    {
      processError(ex, actionTime, commandResult);
      this._xmlReporter.ReportCommandResult(commandResult);
      // The report is written before rethrowing, so the failure is recorded even when the caller
      // stops the test.
      throw new RuntimeException(String.format("Command %s failed", commandResult.NameAndParams), ex);
    }
  }

  /**
   * Uses the same readiness wait and retry as execAction, for checks whose value is a boolean,
   * string or number, but it never skips the readiness wait. The result is converted with
   * Utils.ResultToString only for the report; the raw object is returned for the caller to cast.
   */
  private Object execFunction(String functionId, Supplier<Object> function)
  {
    Item commandResult = new Item(functionId);
    Stopwatch actionTime = Stopwatch.createStarted();
    Object result;
    try
    {
      waitGenexus();
      LogFunction(String.format("%s started", functionId));
      result = new WebDriverWait(this.driver, (long) implicitWaitTimeout)
          .ignoring(StaleElementReferenceException.class)
          .until(t -> Optional.ofNullable(function.get()))
          .orElse(null);
    }
    catch (Exception ex)
    {
      processError(ex, actionTime, commandResult);
      this._xmlReporter.ReportCommandResult(commandResult);
      throw new RuntimeException(String.format("Function %s failed", commandResult.NameAndParams), ex);
    }
    // Success is recorded after the try block, so an exception thrown while reporting is not
    // turned into a command error.
    long timeItTook = actionTime.elapsed(TimeUnit.MILLISECONDS);
    commandResult.Result = ResultType.OK;
    commandResult.Elapsed = timeItTook;
    commandResult.Obtained = Utils.ResultToString(result);
    LogFunction(String.format("%s=> %s took %dms", functionId, commandResult.Obtained, timeItTook));
    this._xmlReporter.ReportCommandResult(commandResult);
    return result;
  }

  public String saveLogFile()
  {
    return "";
  }

  // endregion

  // region timeouts

  public void setImplicitWaitTimeout(double seconds)
  {
    // Stored first so that start can apply it to a driver created later; with a driver present it
    // is also applied at once, where 2.5 seconds becomes 2500 ms.
    this.implicitWaitTimeout = seconds;
    if (this.driver != null)
    {
      this.driver.manage().timeouts().implicitlyWait(secsToMillis(seconds), TimeUnit.MILLISECONDS);
    }
  }

  public void setExplicitWaitTimeout(double seconds)
  {
    // Only stored; it takes effect in the next waitForElement call.
    this.explicitWaitTimeout = seconds;
  }

  public void setPageLoadTimeout(double seconds)
  {
    // Stored, and applied at once when a driver already exists.
    this.pageLoadTimeout = seconds;
    if (this.driver != null)
    {
      this.driver.manage().timeouts().pageLoadTimeout(secsToMillis(seconds), TimeUnit.MILLISECONDS);
    }
  }

  // endregion

  // region page / get

  public String getTitle()
  {
    return execAction("GetTitle()", () -> this.driver.getTitle());
  }

  public String getAttributeByID(String id, String attribute)
  {
    // All attribute getters share getElementAttribute and differ only in the finder passed in.
    return getElementAttribute("GetAttributeByID", id, attribute, this.driver::findElementById);
  }

  private String getElementAttribute(String actionId, String elementSelector, String attributeName,
      Function<String, WebElement> elementFinder)
  {
    // The finder runs inside execAction's wait, so a missing or stale element is looked up again
    // until the implicit timeout.
    return execAction(formatCommand(actionId, elementSelector, attributeName),
        () -> elementFinder.apply(elementSelector).getAttribute(attributeName));
  }

  public String getAttributeByName(String name, String attribute)
  {
    return getElementAttribute("GetAttributeByName", name, attribute, this.driver::findElementByName);
  }

  public String getAttributeByCSS(String css, String attribute)
  {
    return getElementAttribute("GetAttributeByCSS", css, attribute, this.driver::findElementByCssSelector);
  }

  public String getAttributeByXPath(String xPath, String attribute)
  {
    return getElementAttribute("GetAttributeByXPath", xPath, attribute, this.driver::findElementByXPath);
  }

  public String getAttributeByLinkText(String linkText, String attribute)
  {
    return getElementAttribute("GetAttributeByLinkText", linkText, attribute, this::findElementByLinkText);
  }

  public void setAttributeByID(String id, String attribute, String value)
  {
    setElementAttribute("SetAttributeByID", id, attribute, value, this.driver::findElementById);
  }

  private void setElementAttribute(String actionId, String elementSelector, String attributeName, String attributeValue,
      Function<String, WebElement> elementFinder)
  {
    execAction(formatCommand(actionId, elementSelector, attributeName, attributeValue), () ->
    {
      // Sets the attribute with a script because WebElement offers no setter; the element, the
      // name and the value are passed as script arguments rather than spliced into the script
      // text.
      this.driver.executeScript("arguments[0].setAttribute(arguments[1], arguments[2]);",
          elementFinder.apply(elementSelector), attributeName,
          attributeValue);
    });
  }

  public void setAttributeByName(String name, String attribute, String value)
  {
    setElementAttribute("SetAttributeByName", name, attribute, value, this.driver::findElementByName);
  }

  public void setAttributeByCSS(String css, String attribute, String value)
  {
    setElementAttribute("SetAttributeByCSS", css, attribute, value, this.driver::findElementByCssSelector);
  }

  public void setAttributeByXPath(String xPath, String attribute, String value)
  {
    setElementAttribute("SetAttributeByXPath", xPath, attribute, value, this.driver::findElementByXPath);
  }

  public void setAttributeByLinkText(String linkText, String attribute, String value)
  {
    setElementAttribute("SetAttributeByLinkText", linkText, attribute, value, this::findElementByLinkText);
  }

  public String getTextByID(String id)
  {
    return getElementText("GetTextByID", id, this.driver::findElementById);
  }

  private String getElementText(String actionId, String elementSelector, Function<String, WebElement> elementFinder)
  {
    // innerText is read through getAttribute, which the driver answers from the DOM property of
    // that name.
    return execAction(formatCommand(actionId, elementSelector),
        () -> elementFinder.apply(elementSelector).getAttribute("innerText"));
  }

  public String getTextByName(String name)
  {
    return getElementText("GetTextByName", name, this.driver::findElementByName);
  }

  public String getTextByCSS(String css)
  {
    return getElementText("GetTextByCSS", css, this.driver::findElementByCssSelector);
  }

  public String getTextByXPath(String xPath)
  {
    return getElementText("GetTextByXPath", xPath, this.driver::findElementByXPath);
  }

  public String getTextByLinkText(String linkText)
  {
    return getElementText("GetTextByLinkText", linkText, this::findElementByLinkText);
  }

  /**
   * On Chrome, link text containing a space is matched with an XPath whose string literal comes
   * from JSON encoding; "Log in" gives //a[text()="Log in"], which needs the anchor's own text
   * node to equal the text exactly. Other browsers, and texts without spaces, use the driver's
   * link-text lookup.
   */
  private WebElement findElementByLinkText(String linkText)
  {
    if (this.browser == Browser.Chrome && linkText.contains(" "))
    {
      return this.driver.findElementByXPath(String.format("//a[text()=%s]", new Json().toJson(linkText)));
    }
    return this.driver.findElementByLinkText(linkText);
  }

  public String getValueByID(String id)
  {
    return getElementValue("GetValueByID", id, this.driver::findElementById);
  }

  private String getElementValue(String actionId, String elementSelector, Function<String, WebElement> elementFinder)
  {
    // Reads the value attribute, which for form fields reflects the current entry.
    return execAction(formatCommand(actionId, elementSelector),
        () -> elementFinder.apply(elementSelector).getAttribute("value"));
  }

  public String getValueByName(String name)
  {
    return getElementValue("GetValueByName", name, this.driver::findElementByName);
  }

  public String getValueByCSS(String css)
  {
    return getElementValue("GetValueByCSS", css, this.driver::findElementByCssSelector);
  }

  public String getValueByXPath(String xPath)
  {
    return getElementValue("GetValueByXPath", xPath, this.driver::findElementByXPath);
  }

  public String getSource()
  {
    return execAction("GetSource()", () -> this.driver.getPageSource());

  }

  public String getLogTypesAsJSON()
  {
    // Returns the available log type names as a JSON array string.
    return execAction("GetLogTypesAsJSON()",
        () -> new Json().toJson(this.driver.manage().logs().getAvailableLogTypes()));
  }

  // endregion

  // region alerts

  public String getAlertText()
  {
    // A missing alert throws NoAlertPresentException, a NotFoundException that WebDriverWait
    // ignores, so the command waits up to the implicit timeout for the alert to appear.
    return execAction("GetAlertText()", () -> this.driver.switchTo().alert().getText());
  }

  public String alertAccept()
  {
    // accept returns nothing, so this lambda resolves to the Runnable overload of execAction and
    // the method returns an empty string.
    return execAction("AlertAccept()", () -> this.driver.switchTo().alert().accept());
  }

  public String alertDismiss()
  {
    return execAction("AlertDismiss()", () -> this.driver.switchTo().alert().dismiss());
  }

  public String alertSendKeys(String text)
  {
    return execAction(formatCommand("AlertSendKeys", text),
        () -> this.driver.switchTo().alert().sendKeys(applyKeys(text)));
  }

  /**
   * Only an exact, case-sensitive match of the whole text is replaced by the key's character
   * sequence; any other text is returned unchanged.
   */
  private String applyKeys(String text)
  {
    return KEYS_MAP.containsKey(text) ? KEYS_MAP.get(text).toString() : text;
  }

  public String alertAuth(String userName, String password)
  {
    // The password is shown as **** in the reported command name.
    return execAction(formatCommand("AlertAuth", userName, "****"), () -> "");
  }

  // endregion

  // region frame / window / navigation

  public void switchWindow(String windowID)
  {
    // Switching bypasses execAction, so there is no readiness wait and no retry. An unknown window
    // is reported and rethrown as NoSuchWindowException; any other failure is only reported as an
    // error, and the test continues.
    Item commandResult = new Item("SwitchWindow", windowID);
    Stopwatch actionTime = Stopwatch.createStarted();
    try
    {
      this.driver.switchTo().window(getWindowHandleFor(windowID));
      long timeItTook = actionTime.elapsed(TimeUnit.MILLISECONDS);
      commandResult.Result = ResultType.OK;
      commandResult.Elapsed = timeItTook;
      LogAction(String.format("SwitchWindow(%s) OK took %dms", windowID, timeItTook));
    } catch (NoSuchWindowException e)
    {
      processError("Invalid Window ID: " + windowID, actionTime, commandResult);
      this._xmlReporter.ReportCommandResult(commandResult);
      throw new NoSuchWindowException("Invalid Window ID: " + windowID, e);
    } catch (Exception ex)
    {
      processError(ex, actionTime, commandResult);
    }
    this._xmlReporter.ReportCommandResult(commandResult);
  }

  /**
   * Resolves a window ID. Empty or null means the newest handle, and a number is a zero-based
   * index in the iteration order of the driver's handle set. "win_ser_local" is the first window,
   * any other "win_ser_" name is bound to the newest window on first use and cached, and anything
   * else is used as a raw handle. With handles [A, B, C], "1" gives B, "" gives C, and a new
   * "win_ser_2" gives C now and on every later call.
   */
  private String getWindowHandleFor(String windowID)
  {
    Set<String> windowHandles = this.driver.getWindowHandles();
    if (windowID == null || windowID.isEmpty())
    {
      return getWindowHandleFrom(windowHandles, windowHandles.size() - 1);
    }
    try
    {
      return getWindowHandleFrom(windowHandles, Integer.parseInt(windowID));
    }
    catch (NumberFormatException e)
    {
      if (windowID.startsWith("win_ser_"))
      {
        if ("win_ser_local".equals(windowID))
        {
          return getWindowHandleFrom(windowHandles, 0);
        }
        if (!this.windows.containsKey(windowID))
        {
          this.windows.put(windowID, getWindowHandleFrom(windowHandles, windowHandles.size() - 1));
        }
        return this.windows.get(windowID);
      }
      // Neither numeric nor a "win_ser_" name, so it is passed to the driver as a handle or window
      // name.
      return windowID;
    }
  }

  /**
   * Bounds are checked first, so with three handles an index of 3 or -1 throws
   * NoSuchWindowException; the stream then walks the collection in iteration order.
   */
  private String getWindowHandleFrom(Collection<String> windowHandles, int index)
  {
    if (index < 0 || index >= windowHandles.size())
    {
      throw new NoSuchWindowException("Invalid Window ID: " + index);
    }
    return windowHandles.stream().skip(index).findFirst().orElse(null);
  }

  public void closeWindow(String windowID)
  {
    Item commandResult = new Item("CloseWindow", windowID);
    Stopwatch actionTime = Stopwatch.createStarted();
    try
    {
      // With a window ID, the switch happens first and is reported as its own SwitchWindow item;
      // an empty ID closes the current window. A failed switch is caught below, so CloseWindow is
      // reported as an error without being rethrown, and no window is closed.
      if (windowID != null && !windowID.isEmpty())
      {
        switchWindow(windowID);
      }
      this.driver.close();
      long timeItTook = actionTime.elapsed(TimeUnit.MILLISECONDS);
      commandResult.Result = ResultType.OK;
      commandResult.Elapsed = timeItTook;
      LogAction(String.format("%s OK took %dms", commandResult.NameAndParams, timeItTook));
    } catch (Exception ex)
    {
      processError(ex, actionTime, commandResult);
    }
    this._xmlReporter.ReportCommandResult(commandResult);
  }

  public void switchFrame(String frameID)
  {
    // As in switchWindow, a frame that still cannot be found after one retry is reported and
    // rethrown as NoSuchFrameException. Other failures, such as an "index=" value that is not a
    // number, are only reported.
    Item commandResult = new Item("SwitchFrame", frameID);
    Stopwatch actionTime = Stopwatch.createStarted();
    try
    {
      switchFrameInternal(frameID);
      long timeItTook = actionTime.elapsed(TimeUnit.MILLISECONDS);
      commandResult.Elapsed = timeItTook;
      LogAction(String.format("%s OK took %dms", commandResult.NameAndParams, timeItTook));
      commandResult.Result = ResultType.OK;
    } catch (NoSuchFrameException e)
    {
      processError("Invalid Frame ID: " + frameID, actionTime, commandResult);
      this._xmlReporter.ReportCommandResult(commandResult);
      throw new NoSuchFrameException("Invalid Frame ID: " + frameID, e);
    } catch (Exception ex)
    {
      processError(ex, actionTime, commandResult);
    }
    this._xmlReporter.ReportCommandResult(commandResult);
  }

  public void switchFrameInternal(String frameID) throws InterruptedException
  {
    // If the frame is not available yet, retry once after a second
    try
    {
      switchFrameImpl(frameID);
    } catch (NoSuchFrameException e)
    {
      // The second attempt is not caught, so a frame still missing after one second propagates to
      // switchFrame.
      Thread.sleep(1000);
      switchFrameImpl(frameID);
    }
  }

  private void switchFrameImpl(String frame)
  {
    // Waits for the page first so that the frame being switched to has loaded. Empty, null or
    // "relative=top" return to the top document; "index=N" selects the Nth frame, so "index=2"
    // calls frame(2); "relative=parent" moves up one level; anything else is taken as a frame name
    // or ID.
    waitGenexus();
    if (frame == null || frame.isEmpty() || "relative=top".equals(frame))
    {
      this.driver.switchTo().defaultContent();
      iframe = false;
    }
    else if (frame.startsWith("index="))
    {
      // The text after the first "=" must parse as an integer.
      this.driver.switchTo().frame(Integer.parseInt(frame.split("=")[1]));
      iframe = true;
    }
    else if ("relative=parent".equals(frame))
    {
      this.driver.switchTo().parentFrame();
      iframe = true;
    }
    else
    {
      this.driver.switchTo().frame(frame);
      iframe = true;
    }
  }

  public void waitByID(String id, boolean visible)
  {
    waitForElement("WaitByID", id, visible, this.driver::findElementById);
  }

  private void waitForElement(String actionId, String elementSelector, boolean visible,
      Function<String, WebElement> elementFinder)
  {
    // Runs inside execAction, so it also gets the outer retry, while the inner wait uses
    // explicitWaitTimeout truncated to whole seconds. With visible true it polls until isDisplayed
    // returns true, since WebDriverWait treats false as not yet done; otherwise the element only
    // has to be found.
    execAction(formatCommand(actionId, elementSelector, String.valueOf(visible)), () ->
    {
      waitGenexus();
      FluentWait<WebDriver> wait = new WebDriverWait(this.driver, (int) this.explicitWaitTimeout)
          .ignoring(StaleElementReferenceException.class);
      if (visible)
      {
        wait.until(t -> elementFinder.apply(elementSelector).isDisplayed());
      }
      else
      {
        wait.until(t -> elementFinder.apply(elementSelector));
      }
    });
  }

  /**
   * Never throws. It first gives the page up to one second to become busy, so that work started by
   * the previous command is noticed, then waits up to the implicit timeout for the ready check to
   * pass. A timeout in either wait is ignored, so a slow page only delays the command.
   */
  private void waitGenexus()
  {
    try
    {
      WebDriverWait wait = new WebDriverWait(this.driver, (int) this.implicitWaitTimeout);
      try
      {
        WebDriverWait waitNotReady = new WebDriverWait(this.driver, 1);
        // Timing out here is the normal case when the page stays ready.
        waitNotReady.until(t -> !getGeneXusReady());
      } catch (Exception e)
      {
      }
      wait.until(t -> getGeneXusReady());
    } catch (Exception e)
    {
    }
  }

  /**
   * Evaluates readiness in the page. The document must be complete and, when a gx object exists,
   * gx.isReadyUI() must hold where defined; otherwise user events must be ready, with no event
   * processing, no validation and no SPA navigation, and the form must be enabled. Each part
   * counts as true when its member is undefined. A wait.js loaded by start replaces this script
   * entirely and must return a boolean; any exception, including a non-boolean result, gives
   * false, so the wait keeps polling.
   */
  private boolean getGeneXusReady()
  {
    try
    {
      String script = "return (typeof document !== 'undefined' && typeof document.readyState !== 'undefined' && document.readyState == 'complete') && ((typeof gx === 'undefined') ? true : (typeof gx.isReadyUI === 'undefined') ? "
          + "((typeof gx.evt === 'undefined' || typeof gx.evt.userReady === 'undefined') ? true : gx.evt.userReady) && "
          + "((typeof gx.isInputEnabled === 'undefined') ? (((typeof gx.evt.processing === 'undefined') ? true : !gx.evt.processing)"
          + " && ((typeof gx.csv === 'undefined' || typeof gx.csv.validating === 'undefined') ? true : !gx.csv.validating) && ((typeof gx.spa === 'undefined' || typeof gx.spa.isNavigating === 'undefined') ? true : !gx.spa.isNavigating())) : gx.isInputEnabled()) "
          + "&& ((typeof gx.ajax === 'undefined' || typeof gx.ajax.isFormEnabled === 'undefined') ? true : gx.ajax.isFormEnabled()) : gx.isReadyUI());";
      if (waitFileExists)
      {
        script = waitFileScript;
      }
      return (Boolean) driver.executeScript(script);
    } catch (Exception e)
    {
      return false;
    }
  }

  public void waitByName(String name, boolean visible)
  {
    waitForElement("WaitByName", name, visible, this.driver::findElementByName);
  }

  public void waitByCSS(String css, boolean visible)
  {
    waitForElement("WaitByCSS", css, visible, this.driver::findElementByCssSelector);
  }

  public void waitByXPath(String xPath, boolean visible)
  {
    waitForElement("WaitByXPath", xPath, visible, this.driver::findElementByXPath);
  }

  public void waitByLinkText(String linkText, boolean visible)
  {
    waitForElement("WaitByLinkText", linkText, visible, this::findElementByLinkText);
  }

  public String scriptEval(String script)
  {
    // The script result, of any type, is converted to text with Utils.ResultToString for both the
    // return value and the report.
    return execAction(formatCommand("ScriptEval", script), () -> Utils.ResultToString(this.driver.executeScript(script)));
  }

  public void go(String url)
  {
    // A url containing "://" is used as given; any other is appended to baseUrl with no separator
    // inserted between them.
    String goUrl = url.contains("://") ? url : this.baseUrl + url;
    execAction(formatCommand("Go", goUrl), () -> this.driver.navigate().to(goUrl));
  }

  public void goBack()
  {
    execAction("GoBack()", () -> this.driver.navigate().back());
  }

  public void goForward()
  {
    execAction("GoForward()", () -> this.driver.navigate().forward());
  }

  public void refresh()
  {
    execAction("Refresh()", () -> this.driver.navigate().refresh());
  }

  // endregion

  // region keys

  public void keysByID(String id, String text)
  {
    sendKeysToElement("KeysByID", id, text, this.driver::findElementById);
  }

  private void sendKeysToElement(String actionId, String elementSelector, String text,
      Function<String, WebElement> elementFinder)
  {
    // Keys are sent without clearing the field first, so text is appended; a whole-text token such
    // as "{TAB}" sends that key instead.
    execElementAction(formatCommand(actionId, elementSelector, text), elementSelector, elementFinder,
        e -> e.sendKeys(applyKeys(text)));
  }

  /**
   * Finds the element in its own wait with the implicit timeout, which returns once the finder
   * gives a non-null element, and then applies the action. The whole runs inside execAction, so
   * the report covers lookup and action together.
   */
  private void execElementAction(String actionId, String elementSelector, Function<String, WebElement> elementFinder,
      Consumer<WebElement> elementAction)
  {
    execAction(actionId, () ->
    {
      FluentWait<WebDriver> wait = new WebDriverWait(this.driver, (int) this.implicitWaitTimeout)
          .ignoring(StaleElementReferenceException.class);
      WebElement element = wait.until(t -> elementFinder.apply(elementSelector));
      elementAction.accept(element);
    });
  }

  public void keysByName(String name, String text)
  {
    sendKeysToElement("KeysByName", name, text, this.driver::findElementByName);
  }

  public void keysByCSS(String css, String text)
  {
    sendKeysToElement("KeysByCSS", css, text, this.driver::findElementByCssSelector);
  }

  public void keysByXPath(String xPath, String text)
  {
    sendKeysToElement("KeysByXPath", xPath, text, this.driver::findElementByXPath);
  }

  public void typeByID(String id, String text)
  {
    typeTextToElement("TypeByID", id, text, this.driver::findElementById);
  }

  private void typeTextToElement(String actionId, String elementSelector, String text,
      Function<String, WebElement> elementFinder)
  {
    // Replaces the field's value. Outside IE it clears the field, sends an empty string, waits for
    // the page and types. If the field then reads back different from text, or the browser is IE,
    // the value is set by script and a change event is fired, unless text is a key token. Outside
    // IE, a field whose value reads back as null is left as typed.
    execElementAction(formatCommand(actionId, elementSelector, text), elementSelector, elementFinder, e ->
    {
      try
      {
        if (this.browser != Browser.IE)
        {
          e.clear();
          e.sendKeys("");
          waitGenexus();
          e.sendKeys(applyKeys(text));
        }
      } catch (Exception exc)
      {
        // A typing failure is only logged, so the script fallback below can still set the value.
        LogWarn(String.format("Type failed. %s", exc.getMessage()));
      }

      String value = e.getAttribute("value");
      // Typing "abc" into a field that then reads "ab" takes the script path, while typing
      // "{ENTER}" never does.
      if ((value != null && !value.equals(text) || this.browser == Browser.IE) && !KEYS_MAP.containsKey(text))
      {
        // Focus and select come before the direct assignment, and the page is given time to settle
        // in between.
        this.driver.executeScript("arguments[0].focus();", e);
        this.driver.executeScript("arguments[0].select();", e);
        waitGenexus();
        this.driver.executeScript("arguments[0].value = arguments[1];", e, text);
        // Assigning value by script raises no change event, so a bubbling one is dispatched for
        // the page's change handlers.
        this.driver.executeScript(
            "var event = document.createEvent('HTMLEvents'); event.initEvent('change', true, false); arguments[0].dispatchEvent(event);",
            e);
      }
    });
  }

  public void typeByName(String name, String text)
  {
    typeTextToElement("TypeByName", name, text, this.driver::findElementByName);
  }

  public void typeByCSS(String css, String text)
  {
    typeTextToElement("TypeByCSS", css, text, this.driver::findElementByCssSelector);
  }

  public void typeByXPath(String xPath, String text)
  {
    typeTextToElement("TypeByXPath", xPath, text, this.driver::findElementByXPath);
  }

  // endregion

  // region clicks / double clicks / mouse move

  public void clickByID(String id)
  {
    clickElement("ClickById", id, this.driver::findElementById);
  }

  private void clickElement(String actionId, String elementSelector, Function<String, WebElement> elementFinder)
  {
    // The finder is wrapped to return null unless the element is both enabled and displayed, so
    // the wait keeps polling until the element can be clicked. Inside a frame on Firefox the click
    // is done by script instead of natively.
    if (this.browser == Browser.Firefox && this.iframe)
    {
      execElementAction(formatCommand(actionId, elementSelector), elementSelector, s ->
      {
        WebElement e = elementFinder.apply(s);
        return e.isEnabled() && e.isDisplayed() ? e : null;
      }, e -> this.driver.executeScript("arguments[0].click();", e));
    }
    else
    {
      execElementAction(formatCommand(actionId, elementSelector), elementSelector, s ->
      {
        WebElement e = elementFinder.apply(s);
        return e.isEnabled() && e.isDisplayed() ? e : null;
      }, WebElement::click);
    }
  }

  public void clickByName(String name)
  {
    clickElement("ClickByName", name, this.driver::findElementByName);
  }

  public void clickByCSS(String css)
  {
    clickElement("ClickByCSS", css, this.driver::findElementByCssSelector);
  }

  public void clickByXPath(String xPath)
  {
    clickElement("ClickByXPath", xPath, this.driver::findElementByXPath);
  }

  public void clickByLinkText(String linkText)
  {
    clickElement("ClickByLinkText", linkText, this::findElementByLinkText);
  }

  public void doubleClickByID(String id)
  {
    doubleClickElement("DoubleClickByID", id, this.driver::findElementById);
  }

  private void doubleClickElement(String actionId, String elementSelector,
      Function<String, WebElement> elementFinder)
  {
    // Performs the double click through the Actions API on the element found by the wait.
    execElementAction(formatCommand(actionId, elementSelector), elementSelector, elementFinder,
        e -> new Actions(this.driver).doubleClick(e).perform());
  }

  public void doubleClickByName(String name)
  {
    doubleClickElement("DoubleClickByName", name, this.driver::findElementByName);
  }

  public void doubleClickByCSS(String css)
  {
    doubleClickElement("DoubleClickByCSS", css, this.driver::findElementByCssSelector);
  }

  public void doubleClickByXPath(String xPath)
  {
    doubleClickElement("DoubleClickByXPath", xPath, this.driver::findElementByXPath);
  }

  public void mouseMoveByID(String id)
  {
    moveMouseToElement("MouseMoveByID", id, this.driver::findElementById);
  }

  private void moveMouseToElement(String actionId, String elementSelector, Function<String, WebElement> elementFinder)
  {
    // Hovers over the element through the Actions API once the wait has found it.
    execElementAction(formatCommand(actionId, elementSelector), elementSelector, elementFinder,
        e -> new Actions(this.driver).moveToElement(e).perform());
  }

  public void mouseMoveByName(String name)
  {
    moveMouseToElement("MouseMoveByName", name, this.driver::findElementByName);
  }

  public void mouseMoveByCSS(String css)
  {
    moveMouseToElement("MouseMoveByCSS", css, this.driver::findElementByCssSelector);
  }

  public void mouseMoveByXPath(String xPath)
  {
    moveMouseToElement("MouseMoveByXPath", xPath, this.driver::findElementByXPath);
  }

  public void mouseMoveByLinkText(String linkText)
  {
    moveMouseToElement("MouseMoveByLinkText", linkText, this::findElementByLinkText);
  }

  public void selectByID(String id, String text)
  {
    selectElementText("SelectByID", id, text, this.driver::findElementById);
  }

  private void selectElementText(String actionId, String elementSelector, String text,
      Function<String, WebElement> elementFinder)
  {
    // Picks the option whose visible text equals text exactly; Select only accepts an element that
    // is a select tag.
    execElementAction(formatCommand(actionId, elementSelector, text), elementSelector, elementFinder,
        e -> new Select(e).selectByVisibleText(text));
  }

  public void selectByName(String name, String text)
  {
    selectElementText("SelectByName", name, text, this.driver::findElementByName);
  }

  public void selectByCSS(String css, String text)
  {
    selectElementText("SelectByCSS", css, text, this.driver::findElementByCssSelector);
  }

  public void selectByXPath(String xPath, String text)
  {
    selectElementText("SelectByXPath", xPath, text, this.driver::findElementByXPath);
  }

  public void submitByID(String id)
  {
    submitElement("SubmitByID", id, this.driver::findElementById);
  }

  private void submitElement(String actionId, String elementSelector,
		      Function<String, WebElement> elementFinder)
		  {
		    // Submits the form the element belongs to through WebElement.submit.
		    execElementAction(formatCommand(actionId, elementSelector), elementSelector, elementFinder, WebElement::submit);
		  }

		  public void submitByName(String name)
		  {
		    submitElement("SubmitByName", name, this.driver::findElementByName);
		  }

		  public void submitByCSS(String css)
		  {
		    submitElement("SubmitByCSS", css, this.driver::findElementByCssSelector);
		  }

		  public void submitByXPath(String xPath)
		  {
		    submitElement("SubmitByXPath", xPath, this.driver::findElementByXPath);
		  }

		  public void submitByLinkText(String linkText)
		  {
		    submitElement("SubmitByLinkText", linkText, this::findElementByLinkText);
		  }

  // endregion

  // region content

  public void editContentByID(String id, String text)
  {
    editElementContent("EditContentByID", id, text, this.driver::findElementById);
  }

  private void editElementContent(String actionId, String elementSelector, String text,
      Function<String, WebElement> elementFinder)
  {
    // Only elements with a non-empty contenteditable attribute are edited. Otherwise
    // NoSuchElementException is thrown, which WebDriverWait ignores, so a non-editable element is
    // retried until the timeout and then reported.
    execElementAction(formatCommand(actionId, elementSelector, text), elementSelector, elementFinder, e ->
    {
      String contentEditableAttribute = e.getAttribute("contenteditable");
      if (contentEditableAttribute != null && !contentEditableAttribute.isEmpty())
      {
        // text is encoded as a JSON string literal, so quotes inside it cannot end the script; the
        // result replaces innerHTML.
        this.driver.executeScript("arguments[0].innerHTML = " + new Json().toJson(text), e);
      }
      else
      {
        throw new NoSuchElementException(String.format("The element (%s) is not contenteditable element", elementSelector));
      }
    });
  }

  public void editContentByName(String name, String text)
  {
    editElementContent("EditContentByName", name, text, this.driver::findElementByName);
  }

  public void editContentByCSS(String css, String text)
  {
    editElementContent("EditContentByCSS", css, text, this.driver::findElementByCssSelector);
  }

  public void editContentByXPath(String xPath, String text)
  {
    editElementContent("EditContentByXPath", xPath, text, this.driver::findElementByXPath);
  }

  public void editContentByLinkText(String linkText, String text)
  {
    editElementContent("EditContentByLinkText", linkText, text, this::findElementByLinkText);
  }

  // endregion

  // region validations / state checking

  public void verify(boolean Value)
  {
	 // The one-argument form always stops the test when Value is false.
	 Item command = new Item("Verify", Boolean.toString(Value).toLowerCase());
	 verifyInternal(command, Value, true);
  }

  public void verify(boolean Value, boolean StopExecution)
  {
	  // verify(false, false) records an error with a screenshot and returns, while verify(false,
	  // true) records it and then throws.
	  Item command = new Item("Verify", String.format("%s, %s", Value, StopExecution));
	  verifyInternal(command, Value, StopExecution);
  }
  
  private void verifyInternal(Item command, boolean value, boolean stopExecution) throws RuntimeException
  {
	  // Only the error screenshot touches the driver; the elapsed time covers this method alone,
	  // so it is close to zero.
	  Stopwatch actionTime = Stopwatch.createStarted();
	  try
	  {
		  if (value)
		  {
			  command.Result = ResultType.OK;
			  command.Elapsed = actionTime.elapsed(TimeUnit.MILLISECONDS);
			  LogValidation(String.format("%s OK took %.0fms", command.NameAndParams, command.Elapsed));
		  }
		  else
		  {
			  processError(String.format("%s failed", command.NameAndParams), actionTime, command);
		  }
		  this._xmlReporter.ReportCommandResult(command);
	  } catch (Exception e)
	  {
	      // An exception raised while reporting becomes an error entry for the same command.
	      processError(String.format("%s failed: %s", command.NameAndParams, e.getMessage()), actionTime, command);
	      this._xmlReporter.ReportCommandResult(command);
	  }
	  // Thrown only after reporting and only for a false value, so a reporting error on a passing
	  // check does not stop the test.
	  if (!value && stopExecution)
	  {
		  throw new RuntimeException(String.format("%s failed. Test execution stopped.", command.NameAndParams));
	  }
  }
  
  public boolean appearText(String text)
  {
    // Searches the rendered text of the current document's body element for text as a plain
    // substring.
    return (boolean) execFunction(formatCommand("AppearText", text),
        () -> this.driver.findElementByTagName("body").getText().contains(text));
  }

  private boolean isElementFocused(String actionId, String elementSelector,
      Function<String, WebElement> elementFinder)
  {
    return (boolean) execFunction(formatCommand(actionId, elementSelector),
        () -> isElementFocused(elementFinder.apply(elementSelector)));
  }

  private boolean isElementFocused(WebElement element)
  {
    // WebElement equality compares the driver's element references, so the result is true only
    // when the found element is the document's active element.
    WebElement activeElement = this.driver.switchTo().activeElement();
    if (activeElement == null)
    {
      return false;
    }
    return activeElement.equals(element);
  }

  public boolean isElementFocusedByID(String ID)
  {
    return isElementFocused("IsElementFocusedByID", ID, this.driver::findElementById);
  }

  public boolean isElementFocusedByName(String Name)
  {
    return isElementFocused("IsElementFocusedByName", Name, this.driver::findElementByName);
  }

  public boolean isElementFocusedByCSS(String CSS)
  {
    return isElementFocused("IsElementFocusedByCSS", CSS, this.driver::findElementByCssSelector);
  }

  public boolean isElementFocusedByXPath(String XPath)
  {
    return isElementFocused("IsElementFocusedByXPath", XPath, this.driver::findElementByXPath);
  }

  public boolean isElementFocusedByLinkText(String LinkText)
  {
    return isElementFocused("IsElementFocusedByLinkText", LinkText, this.driver::findElementByLinkText);
  }

  private boolean isElementEnabled(String actionId, String elementSelector,
      Function<String, WebElement> elementFinder)
  {
    // A missing element throws NoSuchElementException inside the wait, so this check waits up to
    // the implicit timeout and then fails rather than returning false.
    return (boolean) execFunction(formatCommand(actionId, elementSelector),
        () -> elementFinder.apply(elementSelector).isEnabled());
  }

  public boolean isElementEnabledByID(String ID)
  {
    return isElementEnabled("IsElementEnabledByID", ID, this.driver::findElementById);
  }

  public boolean isElementEnabledByName(String Name)
  {
    return isElementEnabled("IsElementEnabledByName", Name, this.driver::findElementByName);
  }

  public boolean isElementEnabledByCSS(String CSS)
  {
    return isElementEnabled("IsElementEnabledByCSS", CSS, this.driver::findElementByCssSelector);
  }

  public boolean isElementEnabledByXPath(String XPath)
  {
    return isElementEnabled("IsElementEnabledByXPath", XPath, this.driver::findElementByXPath);
  }

  public boolean isElementEnabledByLinkText(String LinkText)
  {
    return isElementEnabled("IsElementEnabledByLinkText", LinkText, this.driver::findElementByLinkText);
  }

  private boolean isElementVisible(String actionId, String elementSelector,
      Function<String, WebElement> elementFinder)
  {
    // As with the enabled check, an element that never appears makes the command fail after the
    // timeout instead of returning false.
    return (boolean) execFunction(formatCommand(actionId, elementSelector),
        () -> elementFinder.apply(elementSelector).isDisplayed());
  }

  public boolean isElementVisibleByID(String ID)
  {
    return isElementVisible("IsElementVisibleByID", ID, this.driver::findElementById);
  }

  public boolean isElementVisibleByName(String Name)
  {
    return isElementVisible("IsElementVisibleByName", Name, this.driver::findElementByName);
  }

  public boolean isElementVisibleByCSS(String CSS)
  {
    return isElementVisible("IsElementVisibleByCSS", CSS, this.driver::findElementByCssSelector);
  }

  public boolean isElementVisibleByXPath(String XPath)
  {
    return isElementVisible("IsElementVisibleByXPath", XPath, this.driver::findElementByXPath);
  }

  public boolean isElementVisibleByLinkText(String LinkText)
  {
    return isElementVisible("IsElementVisibleByLinkText", LinkText, this.driver::findElementByLinkText);
  }

  private boolean isElementPresent(String actionId, String elementSelector, Function<String, WebElement> elementFinder)
  {
    return (boolean) execFunction(formatCommand(actionId, elementSelector),
        () -> isElementPresent(elementSelector, elementFinder));
  }

  private boolean isElementPresent(String elementSelector, Function<String, WebElement> elementFinder)
  {
    // Every lookup failure becomes false, so the outer wait completes on the first call, and an
    // absent element yields false once the driver's implicit wait expires instead of an error.
    try
    {
      return elementFinder.apply(elementSelector) != null;
    } catch (Exception e)
    {
      return false;
    }
  }

  public boolean isElementPresentByID(String ID)
  {
    return isElementPresent("IsElementPresentByID", ID, this.driver::findElementById);
  }

  public boolean isElementPresentByName(String Name)
  {
    return isElementPresent("IsElementPresentByName", Name, this.driver::findElementByName);
  }

  public boolean isElementPresentByCSS(String CSS)
  {
    return isElementPresent("IsElementPresentByCSS", CSS, this.driver::findElementByCssSelector);
  }

  public boolean isElementPresentByXPath(String XPath)
  {
    return isElementPresent("IsElementPresentByXPath", XPath, this.driver::findElementByXPath);
  }

  public boolean isElementPresentByLinkText(String LinkText)
  {
    return isElementPresent("IsElementPresentByLinkText", LinkText, this.driver::findElementByLinkText);
  }

  // endregion

  // region error processing

  private void processError(String error, Stopwatch time, Item command)
  {
    // Wraps a message in an exception so that failed checks reuse the same error reporting as
    // thrown failures.
    Exception exc = new Exception(error);
    processError(exc, time, command);
  }

  private void processError(Exception exc, Stopwatch time, Item command)
  {
    // Marks the item as ERROR, logs the innermost message, stores the chain of exception messages
    // and saves a screenshot in the working directory, named from the command name and the current
    // time. Files.copy without a replace option throws if that file already exists; that failure
    // and any other one here, such as having no driver, is only logged, so this method never
    // throws and the caller still reports the item.
    try
    {
      command.Result = ResultType.ERROR;
      command.Elapsed = time.elapsed(TimeUnit.MILLISECONDS);
      // Elapsed holds a floating-point value and is cast to int because the %d format needs an
      // integer.
      LogCommandFailed(String.format("%s took %dms ERROR '%s'", command.NameAndParams, (int) command.Elapsed,
          ExceptionsHelper.getLastExceptionMessage(exc)));
      command.Info = ExceptionsHelper.getExceptionMessagesChain(exc);
      String imageName = String.format("gxtestScreenshot_Error_%s_%s.png", command.Name, Utils.getCurrentTimeStr());
      Path imagePath = Paths.get(System.getProperty("user.dir"), imageName);
      File scrFile = this.driver.getScreenshotAs(OutputType.FILE);
      try
      {
        Files.copy(scrFile.toPath(), imagePath);
      } catch (IOException e)
      {
        throw new UncheckedIOException(e);
      }
      command.Screenshot = imagePath.toString();
      LogInfo(String.format("Screenshot saved at '%s'", command.Screenshot));
    } catch (Exception e)
    {
      LogError("Error processing command error: " + e.getMessage());
    }
  }

  // endregion

  // region Logs

  private void LogInfo(String message)
  {
    // Each log method prints a single prefixed line to standard output.
    System.out.println(String.format("Info: %s", message));
  }

  private void LogCommandFailed(String message)
  {
    System.out.println(String.format("Command failed => %s", message));
  }

  private void LogAction(String message)
  {
    System.out.println(String.format("Action: %s", message));
  }

  private void LogFunction(String message)
  {
    System.out.println(String.format("Function: %s", message));
  }

  private void LogValidation(String message)
  {
    System.out.println(String.format("Validation: %s", message));
  }

  private void LogWarn(String message)
  {
    System.out.println(String.format("Warning: %s", message));
  }

  private void LogError(String message)
  {
    System.out.println(String.format("Error: %s", message));
  }

  // endregion

  // region Browser info methods

  private String GetBrowserInfo()
  {
    // Local browsers get a fixed display name, while remote and mobile ones report the name from
    // the driver's capabilities; any exception, including a missing driver, yields an empty
    // string.
    try
    {
      String browserName = "";
      switch (this.browser)
      {
        case Chrome:
          browserName = "Google Chrome";
          break;
        case Firefox:
          browserName = "Mozilla Firefox";
          break;
        case Edge:
          browserName = "Microsoft Edge";
          break;
        case IE:
          browserName = "Internet Explorer";
          break;
        case Remote:
        case Android:
        case iOS:
          browserName = this.driver.getCapabilities().getBrowserName();
          break;
        default:
          return "";
      }
      return String.format("%s version: %s", browserName, GetBrowserVersionFromCapabilities());
    } catch (Exception e)
    {
      return "";
    }
  }

  private String GetBrowserVersionFromCapabilities()
  {
    // Chrome's version is read from the "version" capability and other browsers' from
    // "browserVersion", both only when getVersion is non-empty; otherwise getVersion's own value
    // is returned.
    if (this.driver.getCapabilities() == null)
      return "";
    if (this.driver.getCapabilities().getVersion() != null && this.driver.getCapabilities().getVersion() != "")
    {
      if (this.browser == Browser.Chrome)
      {
        return this.driver.getCapabilities().getCapability("version").toString();
      }
      else
      {
        return this.driver.getCapabilities().getCapability("browserVersion").toString();
      }
    }
    return this.driver.getCapabilities().getVersion();
  }

  private Browser GetBrowserFromString(String browser)
  {
    // Matching ignores case and surrounding spaces, so " Google Chrome " becomes "google chrome"
    // and maps to Chrome. Null and unmatched names give Unknown, which setBrowser rejects; only
    // the unmatched case is logged.
    if (browser == null)
    {
      return Browser.Unknown;
    }
    switch (browser.trim().toLowerCase())
    {
      case "chrome":
      case "googlechrome":
      case "google chrome":
      case "gc":
        return Browser.Chrome;
      case "firefox":
      case "mozilla firefox":
      case "ff":
      case "mf":
        return Browser.Firefox;
      case "ie":
      case "internetexplorer":
      case "internet explorer":
      case "explorer":
        return Browser.IE;
      case "edge":
      case "me":
      case "microsoft edge":
      case "microsoftedge":
        return Browser.Edge;
      case "android":
        return Browser.Android;
      case "ios":
        return Browser.iOS;
      case "remote":
      case "remoto":
        return Browser.Remote;
      default:
        LogError(String.format("Unknown target browser '%s'.", browser));
        return Browser.Unknown;
    }
  }

  // endregion

  // region Element finder methods

  private boolean isWebElementFocused(WebElement element)
  {
    // True only when the driver's active element equals the given element, the same rule as
    // isElementFocused(WebElement).
    WebElement activeElement = driver.switchTo().activeElement();
    if (activeElement == null)
      return false;
    return activeElement.equals(element);
  }

  private boolean isControlPresentInternal(String ControlName)
  {
    // Any failure, including the NoSuchElementException that getElementByFormInspector raises for
    // an unknown control, counts as absent.
    try
    {
      return (getElementByFormInspector(ControlName) != null);
    } catch (Exception e)
    {
      return false;
    }
  }

  private boolean isControlFocusedInternal(String ControlName)
  {
    // Only stale references become false; a control that cannot be found throws, and the caller's
    // wait retries it until the timeout.
    try
    {
      WebElement element = getElementByFormInspector(ControlName);
      return isWebElementFocused(element);
    } catch (StaleElementReferenceException e)
    {
      return false;
    }
  }

  private boolean isControlVisibleInternal(String ControlName)
  {
    // Only stale references become false; a missing control throws and is retried by the caller's
    // wait.
    try
    {
      return getElementByFormInspector(ControlName).isDisplayed();
    } catch (StaleElementReferenceException e)
    {
      return false;
    }
  }

  private boolean isControlEnabledInternal(String ControlName)
  {
    // Only stale references become false; a missing control throws and is retried by the caller's
    // wait.
    try
    {
      return getElementByFormInspector(ControlName).isEnabled();
    } catch (StaleElementReferenceException e)
    {
      return false;
    }
  }

  private void select(WebElement element, String option)
  {
    // Chooses the option whose visible text equals option exactly.
    new Select(element).selectByVisibleText(option);
  }

  private List<String> getSelectOptions(WebElement element)
  {
    // Collects the visible text of every option in document order; isItemInList tests exact
    // membership against this list.
    List<String> options = new ArrayList<String>();
    for (WebElement option : new Select(element).getOptions())
    {
      options.add(option.getText());
    }
    return options;
  }

  // endregion

  // region Process / Mapping / Breakdown

  public void click(String ControlName)
  {
    // Control commands locate elements by control name through gx.forminspector rather than by a
    // selector, inside execAction's retry.
    execAction(formatCommand("Click", ControlName), () -> getElementByFormInspector(ControlName).click());
  }

  public void clickTableCell(String TableName, String ColumnName, int Row)
  {
    execAction(formatCommand("ClickTableCell", TableName, ColumnName, Integer.toString(Row)),
        () -> getElementByFormInspector(TableName, ColumnName, Row).click());
  }

  public void clickTableRow(String TableName, int Row)
  {
    execAction(formatCommand("ClickTableRow", TableName, Integer.toString(Row)),
		() ->
		{
		    // An empty column name makes the lookup use the table name itself together with the
		    // row.
		    getElementByFormInspector(TableName, "", Row).click();
		});
  }

  public void clickTableColumn(String TableName, String ColumnName)
  {
    // getColumnHeader returns null when no header text matches, so the click then throws and the
    // command is reported as failed.
    execAction(formatCommand("ClickTableColumn", TableName, ColumnName),
        () -> getColumnHeader(getElementByFormInspector(TableName), ColumnName).click());
  }

  public void type(String ControlName, String Text)
  {
    // Like the keysBy methods, this appends text without clearing the field first.
    execAction(formatCommand("Type", ControlName, Text),
        () -> getElementByFormInspector(ControlName).sendKeys(applyKeys(Text)));
  }

  public void typeTable(String TableName, String ColumnName, int Row, String Text)
  {
    execAction(formatCommand("TypeTable", TableName, ColumnName, Integer.toString(Row)),
        () -> getElementByFormInspector(TableName, ColumnName, Row).sendKeys(applyKeys(Text)));
  }

  public void select(String ControlName, String Value)
  {
    execAction(formatCommand("Select", ControlName, Value), () -> select(getElementByFormInspector(ControlName), Value));
  }

  public void selectTable(String TableName, String ColumnName, int Row, String Value)
  {
    execAction(formatCommand("SelectTable", TableName, ColumnName, Integer.toString(Row), Value),
        () -> select(getElementByFormInspector(TableName, ColumnName, Row), Value));
  }

  public void check(String ControlName)
  {
    execAction(formatCommand("Check", ControlName), () -> checkElement(getElementByFormInspector(ControlName)));
  }

  public void checkTable(String TableName, String ColumnName, int Row)
  {
    execAction(formatCommand("CheckTable", TableName, ColumnName, Integer.toString(Row)),
        () -> checkElement(getElementByFormInspector(TableName, ColumnName, Row)));
  }

  private void checkElement(WebElement webElement)
  {
    // Clicks only when the element is not yet selected, so an already checked box stays checked;
    // this method never unchecks.
    if (!webElement.isSelected())
    {
      webElement.click();
    }
  }

  public String getControlValue(String ControlName)
  {
    return (String) execFunction(formatCommand("GetControlValue", ControlName),
        () -> getControlValue(getElementByFormInspector(ControlName)));
  }

  public boolean isControlFocused(String ControlName)
  {
    return (boolean) execFunction(formatCommand("IsControlFocused", ControlName),
        () -> isControlFocusedInternal(ControlName));
  }

  public boolean isControlVisible(String ControlName)
  {
    return (boolean) execFunction(formatCommand("IsControlVisible", ControlName),
        () -> isControlVisibleInternal(ControlName));
  }

  public boolean isControlEnabled(String ControlName)
  {
    return (boolean) execFunction(formatCommand("IsControlEnabled", ControlName),
        () -> isControlEnabledInternal(ControlName));
  }

  public boolean isControlPresent(String ControlName)
  {
    return (boolean) execFunction(formatCommand("IsControlPresent", ControlName),
        () -> isControlPresentInternal(ControlName));
  }

  public String getControlText(String ControlName)
  {
    return (String) execFunction(formatCommand("GetControlText", ControlName),
        () -> getControlText(getElementByFormInspector(ControlName)));
  }

  private String getControlText(WebElement element)
  {
    // A null element or null text gives an empty string.
    if (element != null)
    {
      String text = element.getText();
      if (text != null)
      {
        return text;
      }
    }
    return "";
  }

  private String getControlValue(WebElement element)
  {
    // A null element or a missing value attribute gives an empty string.
    if (element != null)
    {
      String value = element.getAttribute("value");
      if (value != null)
      {
        return value;
      }
    }
    return "";
  }

  public String getControlTextTable(String TableName, String ColumnName, int Row)
  {
    return (String) execFunction(formatCommand("GetControlTextTable", TableName, ColumnName, Integer.toString(Row)),
        () -> getControlText(getElementByFormInspector(TableName, ColumnName, Row)));
  }

  public String getControlValueTable(String TableName, String ColumnName, int Row)
  {
    return (String) execFunction(formatCommand("GetControlValueTable", TableName, ColumnName, Integer.toString(Row)),
        () -> getControlValue(getElementByFormInspector(TableName, ColumnName, Row)));
  }

  public int getTableRowsCount(String TableName)
  {
    return (int) execFunction(formatCommand("GetTableRowsCount", TableName),
        () -> getTableRowsCountInternal(TableName));
  }
  
  private int getTableRowsCountInternal( String tableName) {
	    // Counts body rows only: the table's id comes from the form inspector, and rows match
	    // //table[@id=...]/tbody/tr, so header rows outside tbody and rows of nested tables are
	    // not counted. A table with one thead row and three tbody rows gives 3.
	    boolean bodyRowsOnly = true;
	    List<WebElement> rows;
	    if(bodyRowsOnly){
	    	String tableId = getElementByFormInspector(tableName).getAttribute("id");
	    	rows = driver.findElementsByXPath(String.format("//table[@id='%s']/tbody/tr", tableId));
	    }
	    else {
	    	rows = getElementByFormInspector(tableName).findElements(By.tagName("tr"));
	    }
	    return rows.size();
	}

  public boolean isItemInList(String ControlName, String Item)
  {
    return (boolean) execFunction(formatCommand("IsItemInList", ControlName, Item),
        () -> getSelectOptions(getElementByFormInspector(ControlName)).contains(Item));
  }
  
  public boolean isTableOrderedBy(String TableName, String ColumnName, boolean Ascendant)
  {
	  return (boolean) execFunction(formatCommand("IsTableOrderedBy", TableName, ColumnName, Boolean.toString(Ascendant)), () -> isTableOrderedByInternal(TableName, ColumnName, Ascendant));
  }
  
  private boolean isTableOrderedByInternal(String TableName, String ColumnName, boolean Ascendant) throws NoSuchElementException
  {
	  // Finds the th whose text equals ColumnName, uses its position for the td index, reads that
	  // column from every body row and compares it to a copy sorted in natural String order,
	  // reversed when descending. The comparison is textual, so ["2", "10"] is not ascending
	  // because "10" sorts before "2", while ["b", "a"] with Ascendant false is ordered.
	  WebElement table = getElementByFormInspector(TableName);
	  List<WebElement> headers = table.findElements(By.tagName("th"));
	  WebElement header = headers.stream()
			  					.filter(h -> h.getText().equals(ColumnName))
			  					.findAny()
			  					.orElse(null);
	  if(header == null) {
		  throw new NoSuchElementException(String.format("Table %s has no column with name '%s'", TableName, ColumnName));
	  }
	  // indexOf is zero-based and XPath positions are one-based, so the first header maps to
	  // td[1].
	  int columnNumber = headers.indexOf(header) + 1;
	  List<WebElement> columnElements = table.findElements(By.xpath(String.format("./tbody/tr/td[%s]", columnNumber)));
	  List<String> columnValues = new ArrayList<String>();
	  columnElements.forEach(cell -> {columnValues.add(cell.getText());});
	  List<String> sortedList = new ArrayList<String>(columnValues);
	  Collections.sort(sortedList);
	  if (!Ascendant) Collections.reverse(sortedList);
	  return sortedList.equals(columnValues);
  }
  
  private WebElement getColumnHeader(WebElement table, String columnName){
	  List<WebElement> headers = table.findElements(By.tagName("th"));
	  return headers.stream().filter(h -> h.getText().equals(columnName)).findAny().orElse(null);
  }

  private WebElement getElementByFormInspector(String controlName)
  {
    try
    {
      // Runs the mapper script on every lookup, calls gx.forminspector with the control name and
      // finds the element by the first id returned; on IE the endsWith helper is installed first.
      // Any failure, including an empty result, is rethrown as NoSuchElementException, which the
      // waits in execAction and execFunction ignore, so a control not yet on the page is retried
      // until the timeout.
      if (this.browser == Browser.IE)
      {
        defineEndsWith();
      }
      loadJSFormInspectorFunction();
      String script = getScriptToFindElement(controlName);
      Object functionResult = this.driver.executeScript(script);
      String controlID = extractControlID(functionResult);
      return this.driver.findElementById(controlID);
    } catch (Exception e)
    {
      throw new NoSuchElementException(String.format("Control '%s' not found in page.\n%s", controlName, e.toString()));
    }
  }

  private WebElement getElementByFormInspector(String TableName, String Column, int row)
  {
    try
    {
      if (this.browser == Browser.IE)
      {
        defineEndsWith();
      }
      loadJSFormInspectorFunction();
      // Row lookups pass the column name, or the table name when the column is empty, with the row
      // number as the second argument.
      String script = getScriptToFindElement(Column.isEmpty() ? TableName : Column, row);
      Object functionResult = this.driver.executeScript(script);
      String controlId = extractControlID(functionResult);
      return this.driver.findElementById(controlId);
    } catch (Exception e)
    {
      throw new NoSuchElementException(
          String.format("Control '%s' at row %s in table '%s' not found.\n%s", Column, row, TableName, e.toString()));
    }
  }

  private String getScriptToFindElement(String tableName, int row, String webComponent)
  {
    return String.format("return gx.forminspector(\"%s\", \"%s\", \"%s\");", tableName, getRowParamString(row),
        webComponent);
  }

  private String getScriptToFindElement(String tableName, int row)
  {
    return String.format("return gx.forminspector(\"%s\", \"%s\");", tableName, getRowParamString(row));
  }

  private String getRowParamString(int row)
  {
    // A negative row becomes an empty argument: 3 gives "3", and -1 gives "".
    return (row >= 0) ? Integer.toString(row) : "";
  }

  private String getScriptToFindElement(String controlName)
  {
    // The name is placed between double quotes without escaping, so it must not itself contain a
    // double quote.
    return String.format("return gx.forminspector(\"%s\");", controlName);
  }

  private String extractControlID(Object elementsFound)
  {
    // Expects the script to return a list of maps. More than one match only triggers a warning,
    // and the first entry with a non-null id wins; with no id found it returns an empty string,
    // and the following findElementById then fails.
    List<Object> results = (List<Object>) elementsFound;
    if (results != null && results.size() > 1)
    {
      LogWarn(String.format("%s elements matched selection criteria. Using first result.", results.size()));
    }
    for (Object result : results)
    {
      Map<String, Object> thisResult = (Map<String, Object>) result;
      String controlId = (String) thisResult.get("id");
      if (controlId != null)
      {
        return controlId;
      }
    }
    return "";
  }

  // endregion

  // region JS utils

  private void loadJSFormInspectorFunction()
  {
    try
    {
      // Reads modules/controlElementMapper.js relative to the working directory and runs it in the
      // current page on every call; a read failure only prints the stack trace.
      String function = new String(Files.readAllBytes(Paths.get("modules/controlElementMapper.js")));
      this.driver.executeScript(function);
    } catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  private void defineEndsWith()
  {
    // Adds String.prototype.endsWith in the page only when the browser lacks it; the added
    // function reports whether the string, cut at this_len, ends with search.
    driver.executeScript(
        "if (!String.prototype.endsWith) {\n" +
            "String.prototype.endsWith = function(search, this_len) {\n" +
            "if (this_len === undefined || this_len > this.length) {\n" +
            "this_len = this.length;\n" +
            "}\n" +
            "return this.substring(this_len - search.length, this_len) === search;\n" +
            "};\n" +
            "}");
  }

  // endregion

}
