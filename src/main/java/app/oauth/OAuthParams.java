/*
 * Holds the client id, secret and scope passed in, plus fixed values for the Google token and
 * authorization endpoints, a localhost redirect URI and an application name. The id and secret
 * getters throw IllegalArgumentException for null or empty values when they are read, not at
 * construction. getScopes appends the user-info email and profile scopes to the scope given.
 */
package app.oauth;

import com.google.api.client.auth.oauth2.Credential;

public final class OAuthParams {

	private String clientId;
	private String applicationName;
	private String clientSecret;
	private String extraParam;
	private Credential.AccessMethod accessMethod;
	private String redirectUri;
	private String tokenUrl;
	private String scope;
	private String authUrl;
	
	/**
	 * @param clientId
	 *            Client ID
	 * @param clientSecret
	 *            Client secret
	 * @param scope
	 *            OAuth scope, extended by the user info scopes
	 */
	public OAuthParams(String clientId, String clientSecret, String scope) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
	        this.tokenUrl = "https://accounts.google.com/o/oauth2/token";
	        this.authUrl = "https://accounts.google.com/o/oauth2/auth";
	        this.accessMethod = null;
		this.scope = scope;
		// OAuthWebView treats any page whose URL starts with this value as the end of the
		// authorization flow.
		this.redirectUri = "http://localhost";
		this.applicationName = "sampleclient";
		this.extraParam = "";
	}
	
	public final String getClientId() {
		if (clientId == null || clientId.length() == 0) {
			throw new IllegalArgumentException("Please provide a valid clientId in the Oauth2Params class");
		}
		return clientId;
	}

	public final String getClientSecret() {
		if (clientSecret == null || clientSecret.length() == 0) {
			throw new IllegalArgumentException("Please provide a valid clientSecret in the Oauth2Params class");
		}
		return clientSecret;
	}

	public final String getScopes() {
		// Space-separated, so a scope "a" yields "a" followed by the email and profile scope URLs.
		return scope+" https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile";
	}

	public final String getRedirectUri() {
		return redirectUri;
	}

	public final String getExtraParam() {
		return extraParam;
	}

	public final String getTokenUrl() {
		return tokenUrl;
	}

	public final String getAuthUrl() {
		return authUrl;
	}

	public final String getApplicationName() {
		return applicationName;
	}
}
