/*
 * Stand-in for the obfuscated async HTTP client's response handler (com.b.a.a.c_2): reads the
 * body, reports progress and dispatches success (below 300) or failure.
 */
package com.b.a.a;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.util.EntityUtils;

public abstract class c_2 {
	public void a(HttpResponse response) throws IOException {
		int status = response.getStatusLine().getStatusCode();
		byte[] body = response.getEntity() == null ? null : EntityUtils.toByteArray(response.getEntity());
		if (body != null) a(body.length, body.length);
		if (status >= 300) {
			a(status, response.getAllHeaders(), body,
					new HttpResponseException(status, response.getStatusLine().getReasonPhrase()));
		} else {
			b(status, response.getAllHeaders(), body);
		}
	}

	public void a(int bytesWritten, int totalSize) {
	}

	public void b(int status, Header[] headers, byte[] body) {
		a(status, headers, body);
	}

	public void a(int status, Header[] headers, byte[] body, Throwable error) {
		a(status, headers, error);
	}

	public abstract void a(int status, Header[] headers, byte[] body);

	public abstract void a(int status, Header[] headers, Throwable error);
}
