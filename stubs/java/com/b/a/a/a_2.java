/*
 * Stand-in for the obfuscated async HTTP client's helpers (com.b.a.a.a_2): quiet closing. A
 * cancelled (interrupted) request is not read to its end: the client then aborts its connection.
 */
package com.b.a.a;

import java.io.Closeable;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

public class a_2 {
	public static void a(Closeable stream) {
		try {
			if (stream != null && !Thread.currentThread().isInterrupted()) stream.close();
		} catch (Exception ignored) {
		}
	}

	public static void a(HttpEntity entity) {
		try {
			if (!Thread.currentThread().isInterrupted()) EntityUtils.consume(entity);
		} catch (Exception ignored) {
		}
	}
}
