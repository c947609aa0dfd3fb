package app.oauth;

import com.caltatro.musictube.data.SavedSettings;
import com.google.api.client.auth.oauth2.AuthorizationCodeFlow;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.CredentialStore;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;
import java.util.Collections;

/**
 * OAuth 2 authorization-code flow for the params' client. The credential is kept in memory and its
 * tokens are persisted in the account settings (access token as sessionKey, refresh token as
 * refreshToken), which carry over to later starts.
 */
public final class AuthFlow {
	/**
	 * All credentials share one key; SettingsStore ignores it, so only one account can be signed
	 * in.
	 */
	private static final String USER = "default";
	private final OAuthParams params;
	private final AuthorizationCodeFlow flow;
	private Credential credential;

	public AuthFlow(OAuthParams params) {
		this.params = params;
		// The scopes string goes in as a single element, so several scopes must already be joined
		// as the server expects.
		flow = new AuthorizationCodeFlow.Builder(QueryParamAccessMethod.getInstance(), new NetHttpTransport(),
				new GsonFactory(), new GenericUrl(params.getTokenUrl()),
				new ClientParametersAuthentication(params.getClientId(), params.getClientSecret()),
				params.getClientId(), params.getAuthUrl()).setScopes(Collections.singleton(params.getScopes()))
				.setCredentialStore(new SettingsStore()).build();
	}

	/**
	 * The credential held, else the stored one; null when none was stored.
	 */
	public final Credential loadCredential() throws IOException {
		// Only a loaded credential is cached; a null result is looked up again on the next call.
		if (credential == null) credential = flow.loadCredential(USER);
		return credential;
	}

	public final String getAuthorizationUrl() {
		return flow.newAuthorizationUrl().setRedirectUri(params.getRedirectUri()).build();
	}

	/**
	 * Exchanges the code from the redirect for tokens, then keeps and stores the credential.
	 */
	public final void retrieveToken(String code) throws IOException {
		// createAndStoreCredential calls SettingsStore.store, so the tokens are in the settings
		// before this returns.
		credential = flow.createAndStoreCredential(
				flow.newTokenRequest(code).setRedirectUri(params.getRedirectUri()).execute(), USER);
	}

	/**
	 * GET with the credential's token; returns the body as text.
	 */
	public final String httpGet(String url) throws IOException {
		// With no stored credential, loadCredential gives null and the request is sent without a
		// token.
		return flow.getTransport().createRequestFactory(loadCredential()).buildGetRequest(new GenericUrl(url))
				.execute().parseAsString();
	}

	/**
	 * Drops the credential held and the stored tokens (sign-out).
	 */
	public final void clearCredential() {
		credential = null;
		new SettingsStore().delete(USER, null);
	}

	private static final class SettingsStore implements CredentialStore {
		public boolean load(String user, Credential c) {
			// Settings are loaded fresh on each call, so changes saved elsewhere are seen.
			SavedSettings s = new SavedSettings();
			s.load();
			// Returning false makes the flow's loadCredential give null.
			if (empty(s.sessionKey) && empty(s.refreshToken)) return false;
			// Empty strings become null, so the library sees the token as absent.
			c.setAccessToken(empty(s.sessionKey) ? null : s.sessionKey);
			c.setRefreshToken(empty(s.refreshToken) ? null : s.refreshToken);
			return true;
		}

		public void store(String user, Credential c) {
			SavedSettings s = new SavedSettings();
			// Loading before saving keeps the other settings fields, which store does not touch.
			s.load();
			s.sessionKey = c.getAccessToken();
			s.refreshToken = c.getRefreshToken();
			s.save();
		}

		public void delete(String user, Credential c) {
			SavedSettings s = new SavedSettings();
			s.load();
			// Only the two tokens are cleared; the rest of the account settings stay.
			s.sessionKey = s.refreshToken = null;
			s.save();
		}

		private static boolean empty(String s) {
			return s == null || s.length() == 0;
		}
	}
}
