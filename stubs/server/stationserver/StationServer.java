/*
 * One HttpServer on the loopback address sends every path through handle. Its cached thread pool
 * gives each endless /stream response a thread of its own. The listener counts that /stream
 * changes and that the status page reads are guarded by the object's lock.
 */
package stationserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the radio stations and file hosts that the sample playlists name (the real ones
 * can't be had here). On 127.0.0.1 it serves:
 * <ul>
 * <li>the files of a folder, by their path (.mp3 as audio/mpeg; 404 when missing);</li>
 * <li>/stream: an endless audio stream, the stream file's bytes looped at its bitrate;</li>
 * <li>/7.html: the SHOUTcast status page, figured from its own state:
 * current, status, peak, max, unique listeners, bitrate, song title;</li>
 * <li>/station.pls and /station.m3u: station playlists naming /stream.</li>
 * </ul>
 * Run: java stubs/server/stationserver/StationServer.java [port] [folder] [stream file]
 */
public final class StationServer
{
	public static final int DEFAULT_PORT = 8765;
	/**
	 * This value is only reported on the status page: a listener beyond it is still served,
	 * whereas a SHOUTcast server turns listeners away once it is full.
	 */
	public static final int MAX_LISTENERS = 32;
	public static final int BITRATE_KBPS = 32;

	private final HttpServer server;
	private final File folder;
	private final File streamFile;
	private final Set<String> uniqueListeners = new HashSet<>();
	private int currentListeners;
	private int peakListeners;

	public StationServer(int port, File folder, String streamFileName) throws IOException
	{
		this.folder = folder;
		this.streamFile = (streamFileName != null) ? new File(folder, streamFileName) : firstAudioFile(folder);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	/** The base URL, http://127.0.0.1:port */
	public String getUrl()
	{
		return "http://127.0.0.1:" + getPort();
	}

	public String getSongTitle()
	{
		String name = streamFile.getName();
		return name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
	}

	public void stop()
	{
		server.stop(0);
		((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
	}

	private static File firstAudioFile(File folder)
	{
		File[] files = folder.listFiles();
		if (files != null)
		{
			Arrays.sort(files);
			for (File file : files)
			{
				if (file.isFile() && contentType(file.getName()).startsWith("audio/"))
				{
					return file;
				}
			}
			for (File file : files)
			{
				if (file.isDirectory() && (firstAudioFile(file) != null))
				{
					return firstAudioFile(file);
				}
			}
		}
		return null;
	}

	private static String contentType(String name)
	{
		return name.toLowerCase().endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String path = exchange.getRequestURI().getPath();
			String host = exchange.getRequestHeaders().getFirst("Host");
			String base = "http://" + ((host != null) ? host : "127.0.0.1:" + getPort());
			if (path.equals("/7.html"))
			{
				send(exchange, 200, "text/html", statusPage());
			}
			else if (path.equals("/station.pls"))
			{
				send(exchange, 200, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + base + "/stream\nTitle1="
						+ getSongTitle() + "\nLength1=-1\nVersion=2\n");
			}
			else if (path.equals("/station.m3u"))
			{
				send(exchange, 200, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1," + getSongTitle() + "\n" + base + "/stream\n");
			}
			else if (path.equals("/stream"))
			{
				stream(exchange);
			}
			else
			{
				File file = new File(folder, path);
				if (!file.isFile())
				{
					send(exchange, 404, "text/html", "<html><body>404 Not Found</body></html>");
					return;
				}
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody())
				{
					out.write(body);
				}
			}
		}
		finally
		{
			exchange.close();
		}
	}

	private synchronized String statusPage()
	{
		return "<html><body>" + currentListeners + "," + (streamFile != null ? 1 : 0) + "," + peakListeners + ","
				+ MAX_LISTENERS + "," + uniqueListeners.size() + "," + BITRATE_KBPS + "," + getSongTitle()
				+ "</body></html>";
	}

	private void stream(HttpExchange exchange) throws IOException
	{
		synchronized (this)
		{
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
			uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		try
		{
			byte[] audio = Files.readAllBytes(streamFile.toPath());
			exchange.getResponseHeaders().set("Content-Type", contentType(streamFile.getName()));
			// Replies with a plain HTTP 200 and only a Content-Type header, unlike a SHOUTcast
			// server, which also sends icy- headers such as the station's name and bitrate.
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			// A tenth of a second of audio at a time, for as long as the listener stays.
			int chunk = BITRATE_KBPS * 1000 / 8 / 10;
			int offset = 0;
			while (true)
			{
				int count = Math.min(chunk, audio.length - offset);
				out.write(audio, offset, count);
				out.flush();
				offset = (offset + count) % audio.length;
				Thread.sleep(100);
			}
		}
		catch (IOException | InterruptedException e)
		{
			// The listener has gone, or the server stops.
		}
		finally
		{
			synchronized (this)
			{
				currentListeners--;
			}
		}
	}

	private static void send(HttpExchange exchange, int code, String contentType, String text) throws IOException
	{
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException
	{
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		File folder = new File((args.length > 1) ? args[1] : "src/main/assets");
		StationServer station = new StationServer(port, folder, (args.length > 2) ? args[2] : null);
		System.out.println("Station server on " + station.getUrl() + ", files from " + folder + ", streaming "
				+ station.streamFile);
	}
}
