/*
 * Builds an in-memory XML tree under a Results root and rewrites the whole results.xml file after
 * every report, so the file on disk always holds each Browser and Command element added so far.
 * Each Command gets one child per Item field, in a fixed order. A null field becomes an empty
 * element. Each save serialises the full document again, so the cost grows with the number of
 * reports.
 */
package Abstracta.GXtest.Webdriver.Java.Results;

import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLReporter
{
  public static final String RESULTS_FILE_NAME = "results.xml";

  private final Path resultsFile;
  private final Document document;

  public XMLReporter(String executingEnvPath)
  {
    // The path is trimmed first, so a blank path such as " " resolves to results.xml in the
    // working directory, as PageTest checks.
    this.resultsFile = Paths.get(executingEnvPath.trim(), RESULTS_FILE_NAME).toAbsolutePath();
    try
    {
      this.document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    } catch (Exception e)
    {
      throw new IllegalStateException("Cannot create the results document", e);
    }
    this.document.appendChild(this.document.createElement("Results"));
  }

  public void ReportBrowser(String browser)
  {
    addChild(this.document.getDocumentElement(), "Browser", browser);
    save();
  }

  public void ReportCommandResult(Item command)
  {
    Element element = addChild(this.document.getDocumentElement(), "Command", null);
    addChild(element, "Name", command.NameAndParams);
    addChild(element, "Result", String.valueOf(command.Result));
    // Elapsed is rounded to a whole number with no decimals, so 1000.4 is written as "1000".
    addChild(element, "Elapsed", String.format("%.0f", command.Elapsed));
    addChild(element, "Obtained", command.Obtained);
    addChild(element, "Info", command.Info);
    addChild(element, "Screenshot", command.Screenshot);
    save();
  }

  private Element addChild(Element parent, String name, String text)
  {
    Element child = this.document.createElement(name);
    if (text != null)
    {
      child.setTextContent(text);
    }
    parent.appendChild(child);
    return child;
  }

  private void save()
  {
    try
    {
      // Missing parent folders are created before writing. Any failure is printed instead of
      // thrown, so a failed save never stops the command being reported.
      this.resultsFile.getParent().toFile().mkdirs();
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.transform(new DOMSource(this.document), new StreamResult(this.resultsFile.toFile()));
    } catch (Exception e)
    {
      System.out.println(String.format("Error: Cannot write results to '%s': %s", this.resultsFile, e.getMessage()));
    }
  }
}
