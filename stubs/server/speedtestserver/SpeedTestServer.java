// Stand-in for the speed-test server (speedtest-server.example) and the stats server (speedstats.example),
// which cannot be had here. One small HTTP server on 127.0.0.1 does their work for real:
// GET /test/download streams bytes until the client closes or a set number of chunks is sent;
// POST /test/upload counts the bytes it gets until the client closes; GET /store/?… keeps the result
// and answers a URI naming it; GET /speed.txt records the stats ping's User-Agent.
// Alone: java stubs/server/speedtestserver/SpeedTestServer.java [port]
package speedtestserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SpeedTestServer implements Runnable {
	public final List<String> storedResults = new CopyOnWriteArrayList<String>();
	public final List<String> statsPings = new CopyOnWriteArrayList<String>();
	public volatile long uploadedBytes = 0;
	/** Above 0, the download ends after this many chunks, one each 10 ms, as a finite file would. */
	public volatile int downloadChunks = 0;
	private final ServerSocket server = new ServerSocket();

	public SpeedTestServer(int port) throws IOException {
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress("127.0.0.1", port));
		new Thread(this, "speed-test stand-in").start();
	}

	public void close() throws IOException {
		server.close();
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try {
				final Socket client = server.accept();
				new Thread(new Runnable() {
					@Override
					public void run() {
						serve(client);
					}
				}).start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket client) {
		try {
			InputStream in = client.getInputStream();
			OutputStream out = client.getOutputStream();
			String path = readLine(in).split(" ")[1];
			String userAgent = "";
			for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
				if (header.toLowerCase().startsWith("user-agent:")) {
					userAgent = header.substring(11).trim();
				}
			}
			if (path.startsWith("/test/download")) {
				out.write("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nConnection: close\r\n\r\n".getBytes("US-ASCII"));
				byte[] chunk = new byte[64 * 1024];
				for (int sent = 0; downloadChunks == 0 || sent < downloadChunks; sent++) {
					out.write(chunk);
					if (downloadChunks > 0) {
						Thread.sleep(10);
					}
				}
			} else if (path.startsWith("/test/upload")) {
				byte[] buffer = new byte[64 * 1024];
				long count = 0;
				for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
					count += read;
				}
				uploadedBytes = count;
			} else if (path.startsWith("/store/?")) {
				storedResults.add(path.substring(8));
				respond(out, "200 OK", "http://speedtest-server.example/result/" + storedResults.size());
			} else if (path.equals("/speed.txt")) {
				statsPings.add(userAgent);
				respond(out, "200 OK", "");
			} else {
				respond(out, "404 Not Found", "");
			}
		} catch (IOException | InterruptedException e) {
			// the client has gone
		} finally {
			try {
				client.close();
			} catch (IOException e) {
			}
		}
	}

	private static void respond(OutputStream out, String status, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
		out.write(bytes);
		out.flush();
	}

	// Header lines may end in CRLF or, as the app's upload request does, in a bare LF
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0) {
				throw new IOException("Request ended early");
			}
			if (c != '\r') {
				line.write(c);
			}
		}
		return line.toString("US-ASCII");
	}

	public static void main(String[] args) throws IOException {
		new SpeedTestServer(args.length > 0 ? Integer.parseInt(args[0]) : 80);
	}
}
