/*
 * Evaluates XPath expressions against an XML view tree given as a string. The XML is parsed again
 * on every call. Lookups return either the first matching element or a node list. Expression
 * errors are logged and then rethrown.
 */
package st.suite.android.suitestinstrumentalservice.util;

import android.support.annotation.Nullable;

import java.io.StringReader;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import st.suite.android.suitestinstrumentalservice.view_util.GenerateXmlViewTree;

public class XPathUtil
{
  private static XPathFactory factory = XPathFactory.newInstance();

  /**
   * Find element by XPath
   */
  @Nullable
  public static Element findElementByXPath(String viewTree, String xPath) throws XPathExpressionException
  {
    // Returns the first match in document order, or null when nothing matches.
    final XPathEvaluator<Element> xPathEvaluator = new XPathEvaluator<>();

    return xPathEvaluator.evaluate(xPath, viewTree, XPathConstants.NODE);
  }

  /**
   * Find elements by XPath
   */
  @Nullable
  public static NodeList findElementsByXPath(String viewTree, String xPath) throws XPathExpressionException
  {
    final XPathEvaluator<NodeList> xPathEvaluator = new XPathEvaluator<>();

    return xPathEvaluator.evaluate(xPath, viewTree, XPathConstants.NODESET);
  }

  public static int getIntAttributeFromElement(Element element, GenerateXmlViewTree.Attribute attribute)
  {
    // DOM returns "" for a missing attribute, so a missing or non-numeric attribute throws
    // NumberFormatException.
    return Integer.parseInt(element.getAttribute(attribute.xml()));
  }

  private static class XPathEvaluator<RESULT>
  {
    @Nullable
    RESULT evaluate(final String xPath, final String xml, final QName constants) throws XPathExpressionException
    {
      // Each evaluation gets a new XPath object from the shared factory.
      final javax.xml.xpath.XPath x = factory.newXPath();

      try
      {
        // Type erasure means this cast is not checked here. If the result does not match the
        // caller's type, the ClassCastException appears at the caller.
        return (RESULT) x.evaluate(xPath, new InputSource(new StringReader(xml)), constants);

      } catch (final XPathExpressionException e)
      {
        Log.error("Exception while look up root view tree by xpath.", e);

        throw e;
      }
    }
  }
}
