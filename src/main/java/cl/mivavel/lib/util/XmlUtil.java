package cl.mivavel.lib.util;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import org.w3c.dom.Document;

/**
 * XML helper methods.
 * 
 */
public final class XmlUtil {

    private XmlUtil() {} // never construct instances of this class

    /**
     * Gets a new empty DOM document.
     * 
     * @return              new document.
     * @throws IllegalStateException if no document builder can be created.
     */
    public static Document getDocument() {
        try {
            // newDefaultInstance uses the JDK's built-in implementation and ignores any factory
            // chosen by system property or service loader.
            return DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().newDocument();
        }
        catch (ParserConfigurationException e) {
            // The checked exception is wrapped, so callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Gets a new identity transformer from the JDK's own factory.
     * 
     * @return              new transformer.
     * @throws IllegalStateException if no transformer can be created.
     */
    public static Transformer getTransformer() {
        try {
            // With no stylesheet, the transformer copies its source to the result unchanged.
            return TransformerFactory.newDefaultInstance().newTransformer();
        }
        catch (TransformerConfigurationException e) {
            // The checked exception is wrapped, as in getDocument.
            throw new IllegalStateException(e);
        }
    }

} // end class XmlUtil
