/*
 * Shows minimal usage: pick a browser, start, open a local page, act on controls by name and
 * verify. The session is ended in finally even when a step throws.
 */
package Abstracta.GXtest.Webdriver.Java;

import java.nio.file.Paths;

public class Example
{
  public static void main(String[] args)
  {
    UITest eyes = new UITest();
    eyes.setBrowser("chrome");
    eyes.start();
    try
    {
      eyes.setBaseURL(Paths.get("src/test/resources").toUri().toString());
      eyes.go("genexus.html");
      eyes.type("&Name", "Ann");
      eyes.click("BtnConfirm");
      eyes.verify(eyes.appearText("Saved Ann"));
    }
    finally
    {
      eyes.end();
    }
  }
}
