/*
 * Provides one shared Credential.AccessMethod that attaches an access token to a request by
 * setting the oauth_token query parameter on its URL, and reads the token back from that same
 * parameter.
 */
package app.oauth;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;

import java.io.IOException;

/**
 * AccessMethod that passes the access token in the URL query parameter
 * {@code oauth_token}.
 */
public final class QueryParamAccessMethod implements Credential.AccessMethod {
  private static final QueryParamAccessMethod INSTANCE = new QueryParamAccessMethod();

  private QueryParamAccessMethod() {
  }

  public static QueryParamAccessMethod getInstance() {
    return INSTANCE;
  }

  @Override
  public final void intercept(HttpRequest request, String accessToken) throws IOException {
    GenericUrl url = request.getUrl();
    // Replaces any oauth_token already on the URL, so repeated intercepts leave a single value.
    url.set("oauth_token", accessToken);
  }

  @Override
  public final String getAccessTokenFromRequest(HttpRequest request) {
    GenericUrl url = request.getUrl();
    Object value = url.get("oauth_token");
    // Null when the URL has no oauth_token parameter.
    return value == null ? null : value.toString();
  }
}
