/*
 * Holds one SQLXML value whose content comes either from a source set by the driver (String, Clob,
 * Blob or InputStream) or from one write by the caller through a byte stream, writer, string or
 * transform Result. dataType records which kind of object the value field holds, and every read
 * path (asInputStream, asReader, asString and the Source builders) switches on it to turn that
 * object into bytes, characters or an XML source. The readable, writable, sourceSet and freed
 * flags gate the public getters and setters, and free drops the content. Parser, transformer and
 * StAX factories are built lazily with FEATURE_SECURE_PROCESSING or DTD support off, external DTD,
 * schema and entity access shut off, and DOCTYPE declarations refused by the SAX and DOM parsers.
 */
package adobe.jdbc.postgresql.base;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stax.StAXResult;
import javax.xml.transform.stax.StAXSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

import adobe.jdbc.postgresql.util.CharsetReaderFactory;
import adobe.jdbc.postgresql.util.FallbackCharsetConverter;
import adobe.jdbc.postgresql.util.PgDriverException;
import adobe.jdbc.postgresql.util.Utf8Reader;

public class SqlXmlValue implements java.sql.SQLXML
{
    static final String  revision = "$Revision$";

    /**
     * The held content; its class is fixed by dataType, for example TYPE_WRITER means a
     * CharArrayWriter.
     */
    Object value;
    int dataType;
    BaseExceptions exceptions;
    /**
     * Byte store for serialized DOM output and for StAX result output; it is created on first need
     * and reset before each reuse.
     */
    adobe.jdbc.postgresql.util.ChunkedByteBuffer buffer = null;
    /**
     * Size of the char array that readToString fills on each read, 65536 chars.
     */
    final static int BUFFER_SIZE = 64 * 1024;
    /**
     * Cleared after each read, so checkReadable rejects a second public read.
     */
    boolean readable;
    /**
     * Cleared by setSource and by every setter, so the value is written at most once.
     */
    boolean writable;
    /**
     * True when the content came from setSource; such a value can be read but never written.
     */
    boolean sourceSet;
    /**
     * Set by free; every public getter and setter then fails.
     */
    boolean freed;
    
    
    /**
     * Tags for the class of value; TYPE_EMPTY means nothing has been set or written yet, or the
     * value was freed.
     */
    final static int TYPE_EMPTY = 0;
    final static int TYPE_CLOB = 1;
    final static int TYPE_BLOB = 2;
    final static int TYPE_INPUT_STREAM = 3;
    final static int TYPE_STRING = 4;
    final static int TYPE_OUTPUT_STREAM = 5;
    final static int TYPE_WRITER = 6;
    final static int TYPE_STREAM_RESULT = 7;
    final static int TYPE_DOM_RESULT = 8;
    final static int TYPE_SAX_RESULT = 9;
    final static int TYPE_STAX_RESULT = 10;

    /**
     * Starts empty, so reads fail until a source is set or a setter writes.
     */
    protected SqlXmlValue(BaseExceptions exceptions) {
        this.value = null;
        this.dataType = TYPE_EMPTY;
        this.exceptions = exceptions;
        this.readable = true;
        this.writable = true;
        this.freed = false;
        this.sourceSet = false;
    }
    
    /**
     * Accepts only String, Clob, Blob or InputStream. Anything else, including null, throws and
     * leaves the value unchanged. Afterwards the value counts as a source and can no longer be
     * written.
     */
    protected void setSource(Object source) throws SQLException {
        if (source instanceof String) {
            this.dataType = TYPE_STRING;
        }
        else if (source instanceof Clob) {
            this.dataType = TYPE_CLOB;
        }
        else if (source instanceof Blob) {
            this.dataType = TYPE_BLOB;
        }
        else if (source instanceof InputStream) {
            this.dataType = TYPE_INPUT_STREAM;
        }
        else {
            throw exceptions.createException(6008);
        }
        
        this.value = source;
        this.sourceSet = true;
        this.writable = false;
    }
    
    /**
     * Empty and freed values always fail. A source-set value needs only readable, while a written
     * value needs both flags still set.
     */
    private void checkReadable() throws SQLException {
        if (this.dataType == TYPE_EMPTY) {
            throw exceptions.createException(6147);
        }
        
        if (this.freed) {
        	throw exceptions.createException(6149);
        }
        
        if (this.sourceSet) {
            if (!this.readable) {
                throw exceptions.createException(6148);
            }
        }
        else {
            if (!this.readable || !this.writable) {
                throw exceptions.createException(6148);
            }
        }
    }

    /**
     * The order decides only which error is reported: a source-set or already written value fails
     * before the freed check is reached.
     */
    private void checkWritable() throws SQLException {
        if (this.sourceSet) {
            throw exceptions.createException(6148);
        }
        
        if (!this.readable || !this.writable) {
            throw exceptions.createException(6148);
        }
        
        if (this.freed) {
            throw exceptions.createException(6149);
        }
   }
    
    @Override
    public void free() throws SQLException
    {
    	// A second call returns at once, so free can be called any number of times.
    	if (this.freed) {
    		return; // already freed
    	}

    	// Only explicit calls to free() close the reader or writer.
    	// free() never throws an error.
    	try {
	    	// Only held objects that own a resource are freed or closed; strings, DOM, SAX and
	    	// StAX results have nothing closed here.
	    	switch (this.dataType) 
	    	{
	    	case TYPE_BLOB:
	    		((java.sql.Blob) this.value).free();
	    		break;
	    		
	    	case TYPE_CLOB:
	    		((java.sql.Clob) this.value).free();
	    		break;
	    	
	    	case TYPE_INPUT_STREAM:
	    	    ((java.io.InputStream) value).close();
	    		break;
	    		
	    	case TYPE_OUTPUT_STREAM:
	    	    ((java.io.OutputStream) this.value).close();
	    	    break;
	    
	    	case TYPE_WRITER:
	    	    ((java.io.Writer) this.value).close();
	    	    break;
	    	    
	    	case TYPE_STREAM_RESULT:
	    		((javax.xml.transform.stream.StreamResult) this.value).getOutputStream().close();
    			break;
	    	}
	    	// These lines run only when the close above succeeded; a failing close leaves the
	    	// value as it was, so free can be tried again.
	    	this.value = null; // discard all references to the value
	    	this.dataType = SqlXmlValue.TYPE_EMPTY;
	    	this.freed = true;
	    	// The shared buffer is emptied too, since DOM or StAX output may still be held in it.
	    	if (buffer != null) {
                buffer.reset();
            }
    	} catch (Exception e) {
    		// exceptions are ignored
    	}
    }
    
    /**
     * Turns the held value into bytes without checking the read flags; getBinaryStream checks them
     * first. An empty value yields null. Every path that does not throw ends by clearing readable.
     */
    InputStream asInputStream() throws SQLException {
        if (this.freed) {
            throw exceptions.createException(6149);
        }

        InputStream is = null;
        switch (this.dataType) {
        case TYPE_EMPTY:
            break;

        case TYPE_CLOB: {
            try	{
                // The Clob's characters, len of them, are encoded by FallbackCharsetConverter into
                // an in-memory array that backs the returned stream.
                FallbackCharsetConverter conv = 
                	new FallbackCharsetConverter(); 
                Reader characters = 
                	((java.sql.Clob) this.value).
                	getCharacterStream();
                long len = ((java.sql.Clob)this.value).length();
    	        java.io.ByteArrayOutputStream bytes = 
    	        	new java.io.ByteArrayOutputStream();
            	conv.writeEncoded(characters, len, bytes);
            	is = new java.io.ByteArrayInputStream(bytes.toByteArray());            	
            }
    	    catch (PgDriverException e) {
    	        throw exceptions.convert(e);
    	    }
        }
        	break;
        	
        case TYPE_BLOB:
            is = ((java.sql.Blob) this.value).getBinaryStream();
            break;
            
        // The held stream object itself is returned, not a copy, so its bytes are consumed by
        // whoever reads it.
        case TYPE_INPUT_STREAM:
            is = (InputStream) this.value;
            break;
            
        case TYPE_STRING:
            try {
                FallbackCharsetConverter conv = 
                    new FallbackCharsetConverter();
                String str = (String) this.value;
                is = new java.io.ByteArrayInputStream(conv.encode(str));
            }
            catch (PgDriverException e) {
                throw exceptions.convert(e);
            }
            break;
            
        // The written bytes are passed on as they are.
        case TYPE_OUTPUT_STREAM: {
            byte buf[] = ((java.io.ByteArrayOutputStream) this.value).toByteArray();
            is = new java.io.ByteArrayInputStream(buf);
        }
            break;
        
        case TYPE_WRITER:
	        {
	            // Characters written through setCharacterStream are encoded as UTF-8.
	            String _str = ((java.io.CharArrayWriter) this.value).toString();
	            byte[] _buf = _str.getBytes(java.nio.charset.StandardCharsets.UTF_8);
	            is = new java.io.ByteArrayInputStream(_buf);
	        }
	        break;
	        
        case TYPE_STREAM_RESULT:
	    	{
		    	// Returns a copy of the bytes the caller wrote into the stream result.
		    	byte buf[] = ((java.io.ByteArrayOutputStream)((javax.xml.transform.stream.StreamResult) this.value).getOutputStream()).toByteArray();
		    	is = new java.io.ByteArrayInputStream(buf);
	    	}
	    	break;
	    	
        case TYPE_DOM_RESULT:
	    	try {
		    	// The buffer is emptied before each serialization, so a repeated read gives one
		    	// copy of the document rather than appended copies.
		    	if (buffer == null) {
		    		buffer = 
		    			new adobe.jdbc.postgresql.util.ChunkedByteBuffer();
		    	} else {
		    		try {
						buffer.reset();
					} catch (PgDriverException e) {
						// ignored, this should not occur
					}
		    	}
	    		is = this.serializeDom((javax.xml.transform.dom.DOMResult) this.value);
	    	}
	    	catch (Exception e) {
	    		// Any failure, an SQLException from serializeDom included, is rewrapped carrying
	    		// only its message.
	    		throw new SQLException("DOM Transformation error: " + e.getMessage());
	    	}
	    	break;
	    	
        case TYPE_SAX_RESULT:
            is = ((SaxResultBuffer) value).getInputStream();
    		break;
    		
        case TYPE_STAX_RESULT:
            is = this.buffer.getInputStream();
            break;
        
        default:
            throw new SQLException("Invalid SQLXML object.  Data type is "
                    + this.dataType);
        }
      this.readable = false;
      return is;
    }
   
    @Override
    public InputStream getBinaryStream() throws SQLException
    {
        this.checkReadable();
        return asInputStream();
    }
    
    /**
     * Character view of the value, matching asInputStream case by case: Blob, DOM, SAX and StAX
     * bytes are wrapped in Utf8Reader, and a raw input stream gets a reader from
     * CharsetReaderFactory. An empty value yields null.
     */
    Reader asReader() throws SQLException {
        if (this.freed) {
        	throw exceptions.createException(6149);
        }

        Reader ret = null;
       
        switch (this.dataType) {
        case TYPE_EMPTY:
        		break;

        case TYPE_CLOB:
        		ret = ((java.sql.Clob)this.value).getCharacterStream();
        		break;
        		
        case TYPE_BLOB:
        		ret = new Utf8Reader(((java.sql.Blob)this.value).getBinaryStream());
        		break;
        		
        case TYPE_INPUT_STREAM:
        	    
        	    try {
        	        // The factory must be initialized before createReader is called.
        	        CharsetReaderFactory factory = new CharsetReaderFactory();
                    factory.initialize ();
        	        ret = factory.createReader((InputStream)this.value);
        	    }
        	    catch (PgDriverException pde) {
        	        throw exceptions.convert(pde);
        	    }
        		break;

        case TYPE_STRING:
        		ret = new java.io.StringReader( (String) this.value);
        		break;

        case TYPE_OUTPUT_STREAM:
                // Bytes written through setBinaryStream are decoded as UTF-8.
                String str = ((java.io.ByteArrayOutputStream) this.value).toString(java.nio.charset.StandardCharsets.UTF_8);
                ret = new java.io.StringReader(str);
                break;
    	
        case TYPE_WRITER:
            // Reads a snapshot of the writer's chars; anything written afterwards is not seen.
            ret = new java.io.CharArrayReader(((java.io.CharArrayWriter) this.value).toCharArray());
        	break;
        
        case TYPE_STREAM_RESULT:
	    	{
		    	// This cast holds only for results made by newStreamResult, whose output is a
		    	// ByteArrayOutputStream. Its bytes are decoded as UTF-8, the XML default.
		    	java.io.ByteArrayOutputStream b = (java.io.ByteArrayOutputStream)((javax.xml.transform.stream.StreamResult) this.value).getOutputStream();
		    	ret = new java.io.StringReader(b.toString(java.nio.charset.StandardCharsets.UTF_8));
	    	}
	    	break;
	    	
        case TYPE_DOM_RESULT:
        	try {
	    	if (buffer == null) {
	    		buffer = 
	    			new adobe.jdbc.postgresql.util.ChunkedByteBuffer();
	    	} else {
	    		try {
					buffer.reset();
				} catch (PgDriverException e) {
					// ignored, this should not occur
				}
	    	}
        	// serializeDom fills the freshly reset buffer and returns a stream over it.
        	ret = new Utf8Reader(serializeDom((javax.xml.transform.dom.DOMResult)value));
        	}
        	catch (Exception e) {
        		throw new SQLException("DOM Transformation error: " + e.getMessage());
        	}
        	break;
        	
        case TYPE_SAX_RESULT:
	    	ret = new Utf8Reader(((SaxResultBuffer)value).getInputStream());
    		break;
    		
        case TYPE_STAX_RESULT:
            ret = new Utf8Reader(this.buffer.getInputStream());
            break;
            
        default:
            throw new SQLException("Invalid SQLXML object.  Data type is "
                    + this.dataType);
        }
        this.readable = false;
        return ret;
    }

    @Override
    public java.io.Reader getCharacterStream() throws SQLException
    {
        this.checkReadable();
        return asReader();
    }

    /**
     * Whole content as one String, again without checking the flags. Unlike the stream readers it
     * has no case for an empty value, which reaches the default case and throws.
     */
    String asString() throws SQLException {
        String string = null;
        switch (this.dataType) {
        case TYPE_CLOB: {
                Reader rdr = ((java.sql.Clob)this.value).getCharacterStream();
                string = readToString(rdr);
            }
            break;
        // Blob falls through to the input-stream case, so both are decoded through asReader, which
        // also clears readable.
        case TYPE_BLOB:
        	
        case TYPE_INPUT_STREAM:
        	Reader rdr = this.asReader();
        	string = readToString(rdr);
            break;

        case TYPE_STRING:
            string = (String) this.value;
            break;

        case TYPE_OUTPUT_STREAM:
            string = ((java.io.ByteArrayOutputStream) this.value).toString(java.nio.charset.StandardCharsets.UTF_8);
            break;
     
        case TYPE_WRITER:
            string = ((java.io.CharArrayWriter)this.value) .toString();
            break;
        
        case TYPE_STREAM_RESULT:
	    	{
                java.io.ByteArrayOutputStream _tmp = 
                	(java.io.ByteArrayOutputStream)((javax.xml.transform.stream.StreamResult) this.value).getOutputStream();
                string = _tmp.toString(java.nio.charset.StandardCharsets.UTF_8);
	    	}
	    	break;
	    	
        case TYPE_DOM_RESULT:
        	{
        		// A DOM result whose node is not a Document, or whose implementation lacks
        		// DOMImplementationLS, gives null.
        		org.w3c.dom.Node n = ((javax.xml.transform.dom.DOMResult) value).getNode();
        		if (n instanceof org.w3c.dom.Document) {
        			org.w3c.dom.DOMImplementation impl = 
        				((org.w3c.dom.Document)n).getImplementation();
        			if (impl instanceof org.w3c.dom.ls.DOMImplementationLS) {
        				org.w3c.dom.ls.DOMImplementationLS _impl = 
        					(org.w3c.dom.ls.DOMImplementationLS) impl;
        				org.w3c.dom.ls.LSSerializer s = _impl.createLSSerializer();
        				string = s.writeToString(n);
        			}
        		}
        	}
        	break;
	    	
        case TYPE_SAX_RESULT:
	    	rdr = new Utf8Reader(((SaxResultBuffer)value).getInputStream());
			string = this.readToString(rdr);
    		break;
    		
        case TYPE_STAX_RESULT:
            rdr = new Utf8Reader(this.buffer.getInputStream());
            string = this.readToString(rdr);
            break;
        default:
            throw new SQLException("Invalid SQLXML object.  Data type is "
                    + this.dataType);
        }
        this.readable = false;
        return string;
    }
    
    @Override
    public String getString() throws SQLException {
        this.checkReadable();
        return asString();
    }
    
    /**
     * Drains the reader in chunks of BUFFER_SIZE chars until read returns -1; a reader that is
     * empty from the start gives an empty string.
     */
    private String readToString(Reader rdr) throws SQLException {
    	char tmp[] = new char[BUFFER_SIZE];
        StringBuilder buf = new StringBuilder();
        int readed = 0;
        try {
            while ((readed = rdr.read(tmp)) >= 0) {
                buf.append(tmp, 0, readed);
            }
            return buf.toString();
        }
        catch (IOException e) {
            throw new SQLException("Error getting string value: " + e
                    );
        }
    }

    /**
     * Only the four standard Source classes are accepted, compared by exact class, so passing a
     * subclass throws. The chosen builder works from dataType, and readable is cleared once it
     * returns.
     */
    @Override
    public <T extends javax.xml.transform.Source> T getSource(
            Class<T> sourceClass) throws SQLException
    {
        this.checkReadable();
        T _src = null;
        if (sourceClass == javax.xml.transform.stream.StreamSource.class) {
            _src = (T)this.asStreamSource();
        }
        else if (sourceClass == javax.xml.transform.dom.DOMSource.class) {
            _src = (T)this.asDomSource();
        }
        else if (sourceClass == javax.xml.transform.sax.SAXSource.class) {
            _src = (T)this.asSaxSource();
        }
        else if (sourceClass == javax.xml.transform.stax.StAXSource.class) {
            _src = (T)this.asStaxSource();
        }
        else
            throw new SQLException("Specified source (" + sourceClass
                    + ") is not supported");
        this.readable = false;
        return _src;
    }
    
    /**
     * Handles only source-set and written-value types; result types reach the default case and
     * throw.
     */
    private javax.xml.transform.stream.StreamSource asStreamSource() throws SQLException {
        switch (this.dataType) {
        case TYPE_CLOB:
            return new javax.xml.transform.stream.StreamSource(((java.sql.Clob)this.value) .getCharacterStream());

        case TYPE_BLOB:
        	
        case TYPE_INPUT_STREAM:
        	// Blob falls through as well, so both byte forms are decoded through asReader.
        	return new javax.xml.transform.stream.StreamSource(this.asReader());
    		
        case TYPE_STRING: {
            String data = (String) this.value;
            StringReader r = new StringReader(data);
            return new javax.xml.transform.stream.StreamSource(r);
        }
           
        case TYPE_OUTPUT_STREAM:
            return new javax.xml.transform.stream.StreamSource(this.asReader());
        
        case TYPE_WRITER:
            return new javax.xml.transform.stream.StreamSource(this.asReader());
        
        default:
            throw new SQLException("Invalid SQLXML object.  Data type is "
                    + this.dataType);
        }
    }
    
    /**
     * Made once for this value and reset by serializeDom before each later use.
     */
    private javax.xml.transform.Transformer transformer = null;
    
    /**
     * Passing null to serializeDom only builds the transformer and returns early.
     */
    javax.xml.transform.Transformer getTransformer() 
    	throws SQLException, javax.xml.transform.TransformerException {
    	if (this.transformer == null) {
    		this.serializeDom (null);
    	}
    	return this.transformer;
    }

    /**
     * Synchronized on this value, so the shared transformer is not reset while another call is
     * transforming. It builds or resets the transformer, then, for a non-null result, writes the
     * node as XML into the buffer, which the caller must already have created and reset, and
     * returns a stream over it.
     */
    synchronized InputStream serializeDom(
            javax.xml.transform.dom.DOMResult _domResult)
            throws SQLException, javax.xml.transform.TransformerException
    {
    	TransformerFactory factory;
        if (this.transformer == null) {
            try {
                // Create a factory with secure processing turned on.
                factory = TransformerFactory.newInstance();
                factory.setFeature (XMLConstants.FEATURE_SECURE_PROCESSING, true);
                
                // Block access to external DTDs and stylesheets.
                factory.setAttribute (XMLConstants.ACCESS_EXTERNAL_DTD, "");
                factory.setAttribute (XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
            }
            catch (TransformerConfigurationException e) {
                throw new SQLException ("Unable to create secure Transformer Factory", e);
            }
            
            try {
                this.transformer = factory.newTransformer();
            }
            catch (TransformerConfigurationException e) {
                throw new SQLException ("Unable to create secure Transformer", e);
            }
        }
        else {
            // Transformer.reset clears parameters and output properties left from an earlier use.
            this.transformer.reset();
        }
        if (_domResult == null) {
        	return null;
        }
        // Only the node is taken from the result; no system id is passed on.
        DOMSource source = new DOMSource(_domResult.getNode());
        
        // UTF-8, as the readers of the buffer decode it; flushed so no byte stays in the encoder.
        Writer out = new OutputStreamWriter(buffer.getOutputStream(), java.nio.charset.StandardCharsets.UTF_8);
        transformer.transform(source, new javax.xml.transform.stream.StreamResult(out));
        try {
            out.flush();
        }
        catch (IOException e) {
            throw new SQLException(e.getMessage(), e);
        }
        return buffer.getInputStream();
    }
    
    private DocumentBuilderFactory documentBuilderFactory = null;
    
    /**
     * Built once and cached. The features refuse any DOCTYPE and turn off external general and
     * parameter entities, and entity references are left unexpanded.
     */
    private synchronized DocumentBuilderFactory getDocumentBuilderFactory() throws SQLException {
        if (this.documentBuilderFactory == null) {
            this.documentBuilderFactory = DocumentBuilderFactory.newInstance();
            try {
                this.documentBuilderFactory.setFeature (XMLConstants.FEATURE_SECURE_PROCESSING, true);
                this.documentBuilderFactory.setFeature ("http://apache.org/xml/features/disallow-doctype-decl", true);
                this.documentBuilderFactory.setFeature ("http://xml.org/sax/features/external-general-entities", false);
                this.documentBuilderFactory.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
                this.documentBuilderFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
                this.documentBuilderFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
                this.documentBuilderFactory.setExpandEntityReferences(false);
            }
            catch (ParserConfigurationException e) {
                throw new SQLException ("Unable to create secure Document Builder Factory", e);
            }
        }
        
        return this.documentBuilderFactory;
    }
    
    /**
     * Parses the content into a new Document with a fresh builder on each call. Because the input
     * comes from asSaxSource, result types throw here. SAX and IO failures become SQLException
     * with the cause kept.
     */
    DOMSource asDomSource() throws SQLException {
        DocumentBuilder builder = null;
        
        try {
            builder = this.getDocumentBuilderFactory().newDocumentBuilder();
        }
        catch (ParserConfigurationException e) {
            throw new SQLException ("Unable to create secure Document Builder", e);
        }
        
        try {
            // Always parse through a SAXSource
            Document doc = builder.parse(this.asSaxSource().getInputSource());
            return new DOMSource(doc);
        }
        catch (SAXException e) {
            throw new SQLException ("Unable to parse XML using SAX", e);
        }
        catch (IOException e) {
            throw new SQLException ("Error from SAX parser reading XML", e);
        }
    }
    
    private SAXParserFactory saxParserFactory = null;
    
    /**
     * Same features as the DOM factory; if the parser does not recognize or support any of them,
     * the call throws and no factory is cached.
     */
    private synchronized SAXParserFactory getSaxParserFactory() throws SQLException {
        if (this.saxParserFactory == null) {
            this.saxParserFactory = SAXParserFactory.newInstance();
            try {
                this.saxParserFactory.setFeature (XMLConstants.FEATURE_SECURE_PROCESSING, true);
                this.saxParserFactory.setFeature ("http://apache.org/xml/features/disallow-doctype-decl", true);
                this.saxParserFactory.setFeature ("http://xml.org/sax/features/external-general-entities", false);
                this.saxParserFactory.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (SAXNotRecognizedException e2) {
                throw new SQLException ("SAX Parser does not recognize required security feature when creating SAX Factory", e2);
            }
            catch (SAXNotSupportedException e2) {
                throw new SQLException ("SAX Parser does not implement required security feature when creating SAX Factory", e2);
            }
            catch (ParserConfigurationException e2) {
                throw new SQLException ("Unable to create secure SAX Factory", e2);
            }
        }
        
        return this.saxParserFactory;
    }
    
    /**
     * Each call builds a new parser from the cached factory, blocks external DTD and schema access
     * on it, and pairs its XMLReader with an InputSource over the content as characters.
     */
    SAXSource asSaxSource() throws SQLException {
        javax.xml.parsers.SAXParser p = null;
        try {
            SAXParserFactory factory = this.getSaxParserFactory();
            p = factory.newSAXParser();
            p.setProperty ("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
            p.setProperty ("http://javax.xml.XMLConstants/property/accessExternalSchema", "");
        }
        catch (ParserConfigurationException e) {
            throw new SQLException ("Unable to create secure SAX Parser", e);
        }
        catch (SAXException e) {
            throw new SQLException ("Unable to instantiate secure SAX Parser", e);
        }
        
        InputSource is = null;
        
        switch (this.dataType) {
        // Clob characters are passed directly, while Blob and input stream fall through to be
        // decoded by asReader.
        case TYPE_CLOB:
            is = new org.xml.sax.InputSource(((java.sql.Clob)this.value) .getCharacterStream());
            break;
        case TYPE_BLOB:
        	
        case TYPE_INPUT_STREAM:
        	is = new org.xml.sax.InputSource(this.asReader());
            break;
            
        case TYPE_STRING: {
            String data = (String) this.value;
            StringReader reader =  new StringReader(data);
            is = new org.xml.sax.InputSource(reader);
            }
            break;
            
        case TYPE_OUTPUT_STREAM:
            is = new org.xml.sax.InputSource(this.asReader());
            break;
            
        case TYPE_WRITER:
            is = new org.xml.sax.InputSource(this.asReader());
            break;
            
        default:
            throw new SQLException("Invalid SQLXML object.  Data type is "
                    + this.dataType);
        }

        try {
            return new javax.xml.transform.sax.SAXSource (p.getXMLReader(), is);
        }
        catch (SAXException e) {
            throw new SQLException("Unable to instantiate secure SAX Reader", e);
        }
    }
    
    private XMLInputFactory xmlInputFactory = null;
    
    /**
     * Cached after the first call; external entities and DTDs are switched off, and a factory that
     * rejects either property throws.
     */
    private synchronized XMLInputFactory getXmlInputFactory() throws SQLException {
        if (this.xmlInputFactory == null) {
            try {
               this.xmlInputFactory = XMLInputFactory.newInstance();
               this.xmlInputFactory.setProperty ("javax.xml.stream.isSupportingExternalEntities", false);
               this.xmlInputFactory.setProperty ("javax.xml.stream.supportDTD", false);
            }
            catch (FactoryConfigurationError e) {
                throw new SQLException ("Unable to create secure StAX Factory", e);
            }
            catch (IllegalArgumentException e) {
                throw new SQLException ("StAX Factory does not implement required security feature", e);
            }
        }
        
        return this.xmlInputFactory;
    }
    
    /**
     * Builds a stream reader from the cached factory over the content as characters, with the same
     * per-type paths as asSaxSource.
     */
    StAXSource asStaxSource() throws SQLException {
        XMLStreamReader reader = null;
        try
        {
        	switch (this.dataType) {
            case TYPE_CLOB:
                reader = this.getXmlInputFactory() .createXMLStreamReader( ((java.sql.Clob) this.value).getCharacterStream());
                break;
            case TYPE_BLOB:
            	
            case TYPE_INPUT_STREAM:
                reader = this.getXmlInputFactory() .createXMLStreamReader(this.asReader());
                break;
            case TYPE_STRING: {
                String str = (String) this.value;
                reader = this.getXmlInputFactory() .createXMLStreamReader(new StringReader(str));
                }
                break;
            case TYPE_OUTPUT_STREAM:
                reader = this.getXmlInputFactory() .createXMLStreamReader( this.asReader());
                break;
            
            case TYPE_WRITER:
                reader = this.getXmlInputFactory() .createXMLStreamReader( this.asReader());
                break;
             // Result types give a source without a reader
            case TYPE_STREAM_RESULT:
            case TYPE_DOM_RESULT:
            case TYPE_SAX_RESULT:
            case TYPE_STAX_RESULT:
                break;                         
            default:
                throw new SQLException("Invalid SQLXML object.  Data type is " + this.dataType);
        }
    }
    catch (javax.xml.stream.XMLStreamException e) {
        throw new SQLException ("Unable to create secure XML Stream Reader", e);
    }
        return new StAXSource(reader);
    }
    
    /**
     * Hands back an in-memory byte sink whose contents become the value. asInputStream returns
     * those bytes unchanged, and asReader decodes them as UTF-8.
     */
    @Override
    public java.io.OutputStream setBinaryStream() throws SQLException
    {
        this.checkWritable();
        this.value = new java.io.ByteArrayOutputStream();
        this.dataType = TYPE_OUTPUT_STREAM;
        this.writable = false;
        return (OutputStream) this.value;
    }
    
    @Override
    public Writer setCharacterStream() throws SQLException
    {
    	// Hands back a CharArrayWriter whose chars become the value.
    	this.checkWritable();
        this.value = new java.io.CharArrayWriter();
        this.dataType = TYPE_WRITER;
        this.writable = false;
        return (Writer) this.value;
    }

    /**
     * Stores the string itself, with no parsing or check of its XML.
     */
    @Override
    public void setString(String value) throws SQLException
    {
        this.checkWritable();
        this.value = value;
        this.dataType = TYPE_STRING;
        this.writable = false;
    }
    
    /**
     * Accepts only the four standard Result classes, compared by exact class. Each makes a fresh
     * result that becomes the value, and writable is then cleared, so no second result or setter
     * call is allowed.
     */
    @Override
    public <T extends Result> T setResult(Class<T> resultClass) throws SQLException
    {
        this.checkWritable();
        
        Result r = null;
        
        if (resultClass == javax.xml.transform.stream.StreamResult.class)  {
        	r = this.newStreamResult();
        }
        else if (resultClass == javax.xml.transform.dom.DOMResult.class) {
    		r = this.newDomResult();
    	}
        else if (resultClass == javax.xml.transform.sax.SAXResult.class) {
        	r = this.newSaxResult();
        }
        else if (resultClass == javax.xml.transform.stax.StAXResult.class) {
        	r = this.newStaxResult();
        }
        else {
            throw new SQLException("Specified result (" + resultClass
                    + ") is not supported");
        }
        this.writable = false;

        return (T)r;
    }
    
    /**
     * Backs the result with a ByteArrayOutputStream, the class the TYPE_STREAM_RESULT read paths
     * cast its output stream to.
     */
    private StreamResult newStreamResult() {
    	this.value = new StreamResult( new ByteArrayOutputStream());
    	this.dataType = TYPE_STREAM_RESULT;
    	
    	return (StreamResult) this.value;
    }
    
    /**
     * Starts with no node; the caller's transform fills it in, and the read paths serialize
     * whatever node it holds.
     */
    private DOMResult newDomResult () {
    	this.value = new DOMResult();
    	this.dataType = TYPE_DOM_RESULT;

    	return (DOMResult) this.value;
    }

    /**
     * SaxResultBuffer is both the SAXResult handed out here and the store that the read paths
     * later draw an input stream from.
     */
    private SAXResult newSaxResult () {
    	this.value = new SaxResultBuffer();
    	this.dataType = TYPE_SAX_RESULT;
    	
    	return (SAXResult) this.value;
    }
    
    /**
     * Reuses the shared buffer, so a StAX result replaces any earlier serialization held there.
     * The writer encodes UTF-8, as the readers of the buffer decode it. Any failure becomes an SQLException that
     * carries only the message.
     */
    private StAXResult newStaxResult() throws SQLException {
    	if (this.buffer == null) {
    		this.buffer =  new adobe.jdbc.postgresql.util.ChunkedByteBuffer();
    	} else {
    		try {
				this.buffer.reset();
			} catch (PgDriverException e) {
				// ignored, this should not occur
			}
    	}
    	OutputStream os = this.buffer.getOutputStream();
    	OutputStreamWriter ow = new OutputStreamWriter(os, java.nio.charset.StandardCharsets.UTF_8);
    	try {
    		// A new XMLOutputFactory is created on every call.
    		this.value = new StAXResult( XMLOutputFactory.newInstance().createXMLStreamWriter(ow) );
    	} catch (Exception e) {
    		throw new SQLException(e.getMessage());
    	}
    	this.dataType = TYPE_STAX_RESULT;
    	
    	return (StAXResult) this.value;

    }

}
