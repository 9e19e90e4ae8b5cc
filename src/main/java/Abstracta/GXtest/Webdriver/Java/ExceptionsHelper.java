/*
 * Reads messages from an exception's cause chain. One method returns only the deepest cause's
 * message; the other joins every message, outermost first, with line separators.
 */
package Abstracta.GXtest.Webdriver.Java;

public class ExceptionsHelper
{
  public static String getLastExceptionMessage(Exception exception)
  {
    Throwable last = exception;
    while (last.getCause() != null)
    {
      last = last.getCause();
    }
    return last.getMessage();
  }

  public static String getExceptionMessagesChain(Exception exception)
  {
    StringBuilder chain = new StringBuilder();
    for (Throwable current = exception; current != null; current = current.getCause())
    {
      if (chain.length() > 0)
      {
        chain.append(System.lineSeparator());
      }
      // A null message is appended as the text null.
      chain.append(current.getMessage());
    }
    return chain.toString();
  }
}
