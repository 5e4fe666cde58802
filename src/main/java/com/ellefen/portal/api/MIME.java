package com.ellefen.portal.api;

import java.util.Locale;

/**
 * The MIME types the UI answers with.
 */
public final class MIME
{
	public static final String TEXT = "text/plain; charset=UTF-8";
	public static final String JSON = "application/json; charset=UTF-8";
	public static final String HTML = "text/html; charset=UTF-8";
	public static final String PNG = "image/png";
	public static final String ZIP = "application/zip";

	private MIME()
	{
	}

	public static String fromFile(String name)
	{
		return fromFile(name, "application/octet-stream");
	}

	/** The type of a file name by its extension (a trailing .gz is passed over), else dflt. */
	public static String fromFile(String name, String dflt)
	{
		String n = name.toLowerCase(Locale.ROOT);
		if (n.endsWith(".gz")) {
			n = n.substring(0, n.length() - 3);
		}
		String ext = n.substring(n.lastIndexOf('.') + 1);
		switch (ext) {
		case "html": case "htm": return HTML;
		case "json": case "properties": return JSON;
		case "txt": return TEXT;
		case "png": return PNG;
		case "zip": return ZIP;
		case "svg": return "image/svg+xml";
		case "ico": return "image/x-icon";
		case "css": return "text/css; charset=UTF-8";
		case "js": return "text/javascript; charset=UTF-8";
		default: return dflt;
		}
	}
}
