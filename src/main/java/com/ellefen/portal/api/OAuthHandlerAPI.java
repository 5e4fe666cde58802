package com.ellefen.portal.api;

import java.util.Map;

/**
 * A driver's OAuth flow for its UI.
 */
public interface OAuthHandlerAPI
{
	public ResponseAPI doOAuthRedirect(String path);
	public ResponseAPI doOAuth2Token(String pathOrUrl);
	public ResponseAPI doOAuth2Authorize(Map<String, String> properties);
}
