package com.ellefen.portal.api;

import java.util.Map;

/**
 * One answer of a driver's UI: status, MIME type, headers and body.
 */
public interface ResponseAPI
{
	public byte[] getEntity();

	/** The headers, which the caller may add to. */
	public Map<String, String> getHeaders();

	public String getMIME();

	public int getStatus();
}
