/*
 * Outcome of a reported command; XMLReporter writes it as OK or ERROR.
 */
package Abstracta.GXtest.Webdriver.Java.Results;

public enum ResultType
{
  OK,
  ERROR
}
