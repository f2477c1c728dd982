package st.suite.android.suitestinstrumentalservice.util;

import android.support.annotation.Nullable;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import st.suite.android.suitestinstrumentalservice.view_util.GenerateXmlViewTree;

/**
 * Looks up an element of the view tree XML by xpath and reports the outcome to exactly one of the
 * callbacks.
 */
public abstract class AbstractFindElementsByXPath {
    private final String viewTreeXml;

    public AbstractFindElementsByXPath(String viewTreeXml) {
        this.viewTreeXml = viewTreeXml;
    }

    /**
     * @param ignoreDuplicates how many matches to skip: 0 takes the first one
     * @return the _ID attribute of the element found, or null
     */
    @Nullable
    public String find(String xPath, int ignoreDuplicates) {
        NodeList nodes;
        try {
            nodes = XPathUtil.findElementsByXPath(viewTreeXml, xPath);
        } catch (XPathExpressionException e) {
            onXPathExpressionException(e);
            return null;
        }
        // item() gives null for an index out of range
        Node node = nodes == null ? null : nodes.item(ignoreDuplicates);
        // A null node, or a match that is not an element, such as a text or attribute node, counts
        // as not found.
        if (!(node instanceof Element)) {
            onElementNotFound();
            return null;
        }
        Element element = (Element) node;
        // elementsFound counts every match, including the ones skipped by ignoreDuplicates.
        onElementFound(element, nodes.getLength());
        return element.getAttribute(GenerateXmlViewTree.Attribute._ID.xml());
    }

    public abstract void onElementFound(Element element, int elementsFound);

    public abstract void onElementNotFound();

    public abstract void onXPathExpressionException(XPathExpressionException e);
}
