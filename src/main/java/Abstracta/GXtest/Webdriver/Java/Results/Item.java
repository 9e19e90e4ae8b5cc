/*
 * Holds one reported command's outcome. Name is the text before the first parenthesis, so
 * "Verify(false, false)" gives Name "Verify" and keeps the full text in NameAndParams.
 */
package Abstracta.GXtest.Webdriver.Java.Results;

public class Item
{
  public String Name;
  public String NameAndParams;
  public ResultType Result;
  public double Elapsed;
  public String Obtained;
  public String Info;
  public String Screenshot;

  public Item(String nameAndParams)
  {
    int paramsStart = nameAndParams.indexOf('(');
    this.Name = paramsStart < 0 ? nameAndParams : nameAndParams.substring(0, paramsStart);
    this.NameAndParams = nameAndParams;
  }

  public Item(String name, String params)
  {
    this(name + "(" + params + ")");
  }
}
