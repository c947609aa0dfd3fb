/*
 * Stand-in for the obfuscated async HTTP client (com.b.a.a.k) that app.codec.DownloadThread uses:
 * a synchronous GET on Apache httpclient that follows redirects and hands the response to c_2.
 */
package com.b.a.a;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class k {
	final HttpGet request = new HttpGet();

	/** Adds a request header. */
	public void a(String name, String value) {
		request.addHeader(name, value);
	}

	public void a(String url, c_2 handler) {
		CloseableHttpClient client = HttpClients.createSystem();
		try {
			request.setURI(java.net.URI.create(url));
			CloseableHttpResponse response = client.execute(request);
			try {
				handler.a(response);
			} finally {
				response.close();
			}
		} catch (IOException e) {
			handler.a(0, null, null, e);
		} finally {
			a_2.a(client);
		}
	}
}
