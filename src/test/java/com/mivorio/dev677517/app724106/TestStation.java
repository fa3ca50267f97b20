/*
 * Gives tests their own station server and a failing portal, both on ports the system chooses, so
 * they never clash with the harness's server on the fixed port. start copies the sample tone into
 * a fresh temporary folder, so the stream and the song title are always "tone".
 */
package com.mivorio.dev677517.app724106;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import stationserver.StationServer;

/** Starts the stand-in station server on an ephemeral port of 127.0.0.1, over a folder of its own. */
final class TestStation
{
	static final File TONE = new File("src/main/assets/Audio243525/playlist_4/tone.mp3");

	private TestStation()
	{
	}

	/** Serves /tone.mp3, /stream, /7.html (text/html) and /station.pls. */
	static StationServer start() throws IOException
	{
		File folder = Files.createTempDirectory("station").toFile();
		// The copy cannot find an existing file, because every call creates a new temporary
		// directory.
		Files.copy(TONE.toPath(), new File(folder, "tone.mp3").toPath());
		// Port 0 lets the system choose a free port, which getUrl() then reports.
		return new StationServer(0, folder, "tone.mp3");
	}

	/**
	 * A server on 127.0.0.1 that answers every request, /7.html too, with a sign-in page (no
	 * status page), counting the requests.
	 */
	static HttpServer startPortal(AtomicInteger requests) throws IOException
	{
		// Port 0 chooses a free port, and backlog 0 leaves the queue length to the system.
		HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		portal.createContext("/", exchange -> {
			requests.incrementAndGet();
			byte[] page = "<html><body>Sign in to continue</body></html>".getBytes(StandardCharsets.UTF_8);
			// Answers 200 with a page that holds no comma-separated figures, so a lookup sees
			// success but nothing it can read.
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		portal.start();
		return portal;
	}
}
