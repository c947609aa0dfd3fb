package app.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.caltatro.musictube.AppTestRunner;

@RunWith(AppTestRunner.class)
public class DownloadThreadTest {
	/**
	 * One server serves the whole class. Port 0 lets the system pick a free port, so URLs are
	 * built from getAddress().getPort().
	 */
	static HttpServer server;
	static final byte[] BODY = "a clip of some bytes".getBytes();

	@BeforeClass
	public static void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/clip", exchange -> {
			// A length above zero sends a Content-Length header, and the first download event
			// reports that length.
			exchange.sendResponseHeaders(200, BODY.length);
			exchange.getResponseBody().write(BODY);
			exchange.close();
		});
		server.createContext("/chunked", exchange -> {
			exchange.sendResponseHeaders(200, 0); // no length: the body comes in chunks
			exchange.getResponseBody().write(BODY);
			exchange.close();
		});
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	static List<Object[]> download(String path) throws Exception {
		List<Object[]> events = new ArrayList<>();
		DownloadThread thread = new DownloadThread(
				(sender, event, value, data) -> events.add(new Object[] {event, value, data}),
				"http://127.0.0.1:" + server.getAddress().getPort() + path);
		thread.startDownload();
		// The join has a timeout, so a hung thread fails the asserts instead of blocking. The join
		// also makes the callback's adds visible to this thread.
		thread.join(10000);
		return events;
	}

	@Test
	public void downloadReportsLengthChunksAndBody() throws Exception {
		List<Object[]> events = download("/clip");
		// The first event is 5 with the body length, and the second is a chunk (2).
		assertEquals(Arrays.asList(5, BODY.length), Arrays.asList(events.get(0)[0], events.get(0)[1]));
		assertEquals(2, events.get(1)[0]);
		Object[] done = events.get(events.size() - 1);
		assertEquals(3, done[0]);
		assertEquals(BODY.length, done[1]);
		// Only the first BODY.length bytes are compared, so a delivered buffer larger than the
		// body still passes.
		assertArrayEquals(BODY, Arrays.copyOf((byte[]) done[2], BODY.length));
	}

	@Test
	public void missingFileReportsError() throws Exception {
		List<Object[]> events = download("/missing");
		// No context matches "/missing", so the server answers 404, which must end in event 9.
		assertEquals(9, events.get(events.size() - 1)[0]);
	}

	/** The image loader's request thread: the last event (3 done or 9 failed) and its data. */
	static Object[] request(String path) throws Exception {
		// Events are added on the request thread while this thread polls without a join, so the
		// list has to be a concurrent one.
		List<Object[]> events = new java.util.concurrent.CopyOnWriteArrayList<>();
		new HttpRequestThread((sender, event, value, data) -> {
			if (event == 3 || event == 9) events.add(new Object[] {event, value, data});
		}).startRequest("http://127.0.0.1:" + server.getAddress().getPort() + path, false);
		// Polls for up to 100 times 100 ms. If no event arrives, events.get(0) throws.
		for (int i = 0; i < 100 && events.isEmpty(); i++) Thread.sleep(100);
		return events.get(0);
	}

	@Test
	public void requestReadsAChunkedBodyAndReportsAFailure() throws Exception {
		Object[] done = request("/chunked");
		assertEquals(Arrays.asList(3, BODY.length), Arrays.asList(done[0], done[1]));
		assertArrayEquals(BODY, Arrays.copyOf((byte[]) done[2], BODY.length));
		// An unescaped path must still end in event 9, not in a hang.
		assertEquals(9, request("/a path with spaces")[0]);
	}
}
