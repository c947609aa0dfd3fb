/*
 * Stand-in for the obfuscated async HTTP client's helpers (com.b.a.a.a_2): quiet closing.
 */
package com.b.a.a;

import java.io.Closeable;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

public class a_2 {
	public static void a(Closeable stream) {
		try {
			if (stream != null) stream.close();
		} catch (Exception ignored) {
		}
	}

	public static void a(HttpEntity entity) {
		try {
			EntityUtils.consume(entity);
		} catch (Exception ignored) {
		}
	}
}
