package Abstracta.GXtest.Webdriver.Java;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import Abstracta.GXtest.Webdriver.Java.Results.XMLReporter;

/** Starts the tests' browser sessions and reads back the results XML that their UITest wrote. */
class TestSupport
{
  /**
   * File URI of src/test/resources, resolved against the working folder.
   */
  static final String PAGES = Paths.get("src/test/resources").toUri().toString();

  static UITest startChrome()
  {
    UITest eyes = new UITest();
    eyes.setBrowser("chrome");
    eyes.start();
    eyes.setBaseURL(PAGES);
    return eyes;
  }

  static Document read() throws Exception
  {
    // The results folder is read from executingEnvPath.gxtest under APPDATA. Paths.get throws if
    // APPDATA is unset.
    String folder = new String(Files.readAllBytes(Paths.get(System.getenv("APPDATA"), "executingEnvPath.gxtest"))).trim();
    Path file = Paths.get(folder, XMLReporter.RESULTS_FILE_NAME);
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile());
  }

  /** The given field of the last command reported under that name and parameters, or null when there is none. */
  static String field(String nameAndParams, String field) throws Exception
  {
    // The file is read anew on each call and gathers commands from every test. Scanning backwards
    // finds the latest match.
    NodeList commands = read().getElementsByTagName("Command");
    for (int i = commands.getLength() - 1; i >= 0; i--)
    {
      Element command = (Element) commands.item(i);
      if (command.getElementsByTagName("Name").item(0).getTextContent().equals(nameAndParams))
      {
        // Every reported Command has all six children, so item(0) is present for any field
        // XMLReporter writes.
        return command.getElementsByTagName(field).item(0).getTextContent();
      }
    }
    return null;
  }
}
