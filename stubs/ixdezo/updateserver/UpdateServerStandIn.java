/*
 * Stand-in for the update server that <basedir>/config/updater.config names (the real server is not
 * available). It serves, on loopback only:
 *   /version.xml  the manifest AutoUpdateClient reads: <installer version="…" sha1="…" installerURL="…"/>
 *   /installer    the file the manifest names
 * The announced SHA-1 is the file's own unless one is given (to try a wrong checksum).
 *
 * Usage: java updateserver.UpdateServerStandIn [port] [version] [file] [sha1]
 *   port 0 picks a free port; defaults: 8765, 99.0.0, a few bytes of text, the file's SHA-1.
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

public class UpdateServerStandIn {

	private final HttpServer server;
	private final byte[] manifest;
	private final byte[] installer;

	public UpdateServerStandIn(int port, String version, byte[] installer, String sha1) throws Exception {
		this.installer = installer;
		if (sha1 == null) {
			sha1 = sha1Hex(installer);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/installer";
		manifest = ("<installer version=\"" + version + "\" sha1=\"" + sha1 + "\" installerURL=\"" + url + "\"/>")
				.getBytes(StandardCharsets.UTF_8);
		server.createContext("/version.xml", ex -> send(ex, manifest, "application/xml"));
		server.createContext("/installer", ex -> send(ex, this.installer, "application/octet-stream"));
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static String sha1Hex(byte[] data) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private static void send(HttpExchange ex, byte[] body, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		String version = args.length > 1 ? args[1] : "99.0.0";
		byte[] file = args.length > 2 ? Files.readAllBytes(Paths.get(args[2]))
				: "update installer stand-in\n".getBytes(StandardCharsets.UTF_8);
		String sha1 = args.length > 3 ? args[3] : null;
		UpdateServerStandIn s = new UpdateServerStandIn(port, version, file, sha1);
		System.out.println("Serving http://127.0.0.1:" + s.getPort() + "/version.xml (version " + version + ")");
	}
}
