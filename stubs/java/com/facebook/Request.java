/*
 * Stand-in for the Facebook SDK 3 Request: sends its Bundle parameters form-encoded to
 * https://graph.facebook.com/<graphPath> and makes a Response from the JSON reply, or an error
 * from the reply's "error" object, an HTTP error status or a failed connection.
 */
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class Request {
	final String graphPath;
	final Bundle parameters;
	final HttpMethod httpMethod;
	final Callback callback;

	public interface Callback {
		void onCompleted(Response response);
	}

	/**
	 * The session is ignored, so no access token is sent, unlike the SDK, which adds the session's
	 * token.
	 */
	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.httpMethod = httpMethod;
		this.callback = callback;
	}

	/** Runs the request on the calling thread. */
	Response send() {
		try {
			StringBuilder form = new StringBuilder();
			for (String key : parameters.keySet()) {
				if (form.length() > 0)
					form.append('&');
				form.append(URLEncoder.encode(key, "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(parameters.get(key)), "UTF-8"));
			}
			HttpURLConnection connection = (HttpURLConnection) new URL("https://graph.facebook.com/" + graphPath).openConnection();
			connection.setRequestMethod(httpMethod.name());
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.toString().getBytes("UTF-8"));
			}
			int status = connection.getResponseCode();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
				byte[] buffer = new byte[4096];
				for (int n; in != null && (n = in.read(buffer)) > 0;)
					body.write(buffer, 0, n);
			}
			JSONObject json = body.size() > 0 ? new JSONObject(body.toString("UTF-8")) : new JSONObject();
			JSONObject error = json.optJSONObject("error");
			if (error != null)
				return new Response(null, new FacebookRequestError(error.optString("message")));
			if (status >= 400)
				return new Response(null, new FacebookRequestError(status + " " + connection.getResponseMessage()));
			return new Response(new GraphObject(json), null);
		} catch (Exception e) {
			return new Response(null, new FacebookRequestError(String.valueOf(e)));
		}
	}
}
