package adobe.jdbc.postgresql.portal.impl.util;

import adobe.jdbc.postgresql.base.BaseDriver;
import org.json.JSONObject;

import com.ellefen.portal.api.MIME;
import com.ellefen.portal.api.ResponseAPI;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * One answer of the UI, built in steps. Each builder method exists in two spellings (setStatus and
 * status, setBody and text, ...), both used by the handlers. The status defaults to 200, the MIME
 * type to plain text and the body to empty.
 */
public class ResponseBuilder implements ResponseAPI
{
	private int status = 200;
	private String mime = MIME.TEXT;
	private final Map<String, String> headers = new LinkedHashMap<>();
	private byte[] entity = new byte[0];

	public ResponseBuilder setStatus(int status)
	{
		this.status = status;
		return this;
	}

	public ResponseBuilder status(int status)
	{
		return setStatus(status);
	}

	public ResponseBuilder setContentType(String mime)
	{
		this.mime = mime;
		return this;
	}

	public ResponseBuilder contentType(String mime)
	{
		return setContentType(mime);
	}

	public ResponseBuilder mimeType(String mime)
	{
		return setContentType(mime);
	}

	public ResponseBuilder setHeader(String name, String value)
	{
		headers.put(name, value);
		return this;
	}

	public ResponseBuilder header(String name, String value)
	{
		return setHeader(name, value);
	}

	/** The body as UTF-8 text; null gives an empty body. */
	public ResponseBuilder setBody(String text)
	{
		return setBody(text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8));
	}

	public ResponseBuilder content(String text)
	{
		return setBody(text);
	}

	public ResponseBuilder text(String text)
	{
		return setBody(text);
	}

	public ResponseBuilder setBody(byte[] body)
	{
		this.entity = body == null ? new byte[0] : body;
		return this;
	}

	public ResponseBuilder bytes(byte[] body)
	{
		return setBody(body);
	}

	public ResponseBuilder writeBody(byte[] body)
	{
		return setBody(body);
	}

	/** The body read to the end of the stream. */
	public ResponseBuilder writeBody(InputStream in) throws IOException
	{
		return setBody(readAll(in));
	}

	public ResponseBuilder setJson(JSONObject json)
	{
		return setBody(json.toString());
	}

	public ResponseBuilder json(JSONObject json)
	{
		return setJson(json);
	}

	/**
	 * The body from a resource of the driver's UI (see ResourceInputStream). A name ending in .gz
	 * is unpacked; a name that is absent is tried with .gz added.
	 */
	public ResponseBuilder setResource(BaseDriver driver, String name) throws IOException
	{
		InputStream in;
		boolean gzip = name.endsWith(".gz");
		try {
			in = new ResourceInputStream(driver, name);
		} catch (FileNotFoundException e) {
			if (gzip) {
				throw e;
			}
			in = new ResourceInputStream(driver, name + ".gz");
			gzip = true;
		}
		try (InputStream body = gzip ? new GZIPInputStream(in) : in) {
			return setBody(readAll(body));
		}
	}

	public ResponseBuilder resource(BaseDriver driver, String name) throws IOException
	{
		return setResource(driver, name);
	}

	@Override
	public byte[] getEntity()
	{
		return entity;
	}

	@Override
	public Map<String, String> getHeaders()
	{
		return headers;
	}

	@Override
	public String getMIME()
	{
		return mime;
	}

	@Override
	public int getStatus()
	{
		return status;
	}

	/** Writes the whole response as HTTP/1.1, one response per connection. */
	public void writeTo(OutputStream out) throws IOException
	{
		StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(reason(status)).append("\r\n");
		if (mime != null && !headers.containsKey("Content-Type")) {
			head.append("Content-Type: ").append(mime).append("\r\n");
		}
		for (Map.Entry<String, String> h : headers.entrySet()) {
			if (h.getKey() != null && h.getValue() != null) {
				head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
			}
		}
		head.append("Content-Length: ").append(entity.length).append("\r\n");
		head.append("Connection: close\r\n\r\n");
		write(out, head.toString(), entity);
		out.flush();
	}

	private static String reason(int status)
	{
		switch (status) {
		case 200: return "OK";
		case 302: return "Found";
		case 400: return "Bad Request";
		case 403: return "Forbidden";
		case 404: return "Not Found";
		case 500: return "Internal Server Error";
		default: return "Status";
		}
	}

	/** All bytes of the stream. */
	public static byte[] readAll(InputStream in) throws IOException
	{
		return in.readAllBytes();
	}

	/** Writes each part: byte arrays as they are, anything else as UTF-8 text; nulls are skipped. */
	public static void write(OutputStream out, Object... parts) throws IOException
	{
		for (Object part : parts) {
			if (part instanceof byte[]) {
				out.write((byte[]) part);
			} else if (part != null) {
				out.write(part.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
	}
}
