/*
 * Small helpers: a null-safe toString that gives an empty string for null, and the current local
 * time as yyyyMMdd_HHmmss_SSS text.
 */
package Abstracta.GXtest.Webdriver.Java;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils
{
  public static String ResultToString(Object result)
  {
    return result == null ? "" : result.toString();
  }

  public static String getCurrentTimeStr()
  {
    return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
  }
}
