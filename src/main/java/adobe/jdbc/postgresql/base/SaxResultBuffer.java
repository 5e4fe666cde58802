package adobe.jdbc.postgresql.base;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

/**
 * A SAXResult that serializes the events it receives as UTF-8 XML, read back by getInputStream.
 */
public class SaxResultBuffer extends SAXResult
{
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    public SaxResultBuffer()
    {
        try {
            SAXTransformerFactory factory = (SAXTransformerFactory) TransformerFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            TransformerHandler handler = factory.newTransformerHandler();
            handler.setResult(new StreamResult(bytes));
            setHandler(handler);
            setLexicalHandler(handler);
        }
        catch (TransformerConfigurationException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public InputStream getInputStream()
    {
        return new ByteArrayInputStream(bytes.toByteArray());
    }
}
