package Abstracta.GXtest.Webdriver.Java;

import java.io.File;

public class Example
{
  public static void main(String[] args)
  {
    UITest eyes = new UITest();
    eyes.setBrowser("chrome");
    eyes.start();
    try
    {
      eyes.setBaseURL(new File("src/test/resources").toURI().toString());
      eyes.go("example.html");
      eyes.typeByID("name", "World");
      eyes.clickByID("greet");
      eyes.verify(eyes.appearText("Hello World"));
    } finally
    {
      eyes.end();
    }
  }
}
