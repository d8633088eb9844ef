/*
 * Builds a replicator working directory from the sample files and runs the replicator in it as a
 * separate process. The constructor copies and edits the configs, and setTarget must be called
 * before start, which waits for a log line. run starts a one-off process for each call, while
 * start keeps one server process until close. All of these use the same java command from java().
 * The static helpers give free ports, database URLs and SQL execution for the tests.
 */
package calrarix.keyreplicator.core;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A replicator working directory made from the shipped sample (sample/), and the replicator run
 * in it as its own process, started the way the README says.
 */
final class TestServer implements AutoCloseable {

	/**
	 * The add-opens flags allow reflection into those JDK packages, and encryptPassword gives
	 * every process the test password that TwoServerTest reads back.
	 */
	static final String[] JVM_FLAGS = { "--add-opens", "java.base/java.lang=ALL-UNNAMED", "--add-opens",
			"java.base/java.util=ALL-UNNAMED", "--add-opens", "java.base/java.util.concurrent=ALL-UNNAMED",
			"--add-opens", "java.base/java.net=ALL-UNNAMED", "-DencryptPassword=" + TwoServerTest.PASSWORD };

	final Path dir;
	final int port;
	final String channel;
	private Process process;

	/**
	 * Copies the sample into dir with the given port, channel name and database.
	 */
	TestServer(Path dir, String channel, String driver, String dbUrl) throws Exception {
		this.dir = dir;
		this.channel = channel;
		// The port is taken now and written into the config, so it is known before the process
		// starts.
		this.port = freePort();
		Path sample = Paths.get("sample");
		Files.createDirectories(dir.resolve("channels"));
		Files.createDirectories(dir.resolve("gwtgui.war"));
		Files.copy(sample.resolve("gwtgui.war/index.html"), dir.resolve("gwtgui.war/index.html"));
		// Replaces only the exact text of the sample's port and channel name; if the sample
		// changes, replace leaves the text as it was.
		write("keyreplicator.config", read(sample.resolve("keyreplicator.config"))
				.replace("<port>10000</port>", "<port>" + port + "</port>")
				.replace("<name>sample</name>", "<name>" + channel + "</name>"));
		// Every ">sample<" becomes the channel name, and the regex replaces each url element on a
		// single line.
		write("channels/" + channel + ".config", read(sample.resolve("channels/sample.config"))
				.replace(">sample<", ">" + channel + "<")
				.replace("org.mariadb.jdbc.Driver", driver)
				.replaceAll("<url>.*</url>", "<url>" + dbUrl + "</url>"));
	}

	/**
	 * Adds the channel's target (a channel on another server on loopback) to the channel config.
	 */
	void setTarget(String targetChannel, int targetPort) throws IOException {
		String file = "channels/" + channel + ".config";
		// Inserts the target before every "  <db>" in the file; both replaces write the file back
		// whole.
		write(file, read(dir.resolve(file)).replace("  <db>", "  <target>\n    <name>" + targetChannel
				+ "</name>\n    <host>\n      <hostAddress>127.0.0.1</hostAddress>\n      <port>" + targetPort
				+ "</port>\n    </host>\n  </target>\n  <db>"));
	}

	void start() throws Exception {
		// Server output goes to out.log, while readiness is read from server.log.
		process = java(Arrays.asList("--server")).redirectOutput(dir.resolve("out.log").toFile()).start();
		File log = dir.resolve("server.log").toFile();
		// Up to 600 polls of 100 ms, about 60 seconds, stopping early if the process dies; either
		// way the failure message holds out.log.
		for (int i = 0; i < 600; i++) {
			if (log.exists() && read(log.toPath()).contains("Started KeyReplicator")) {
				return;
			}
			if (!process.isAlive()) {
				break;
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("Server did not start: " + read(dir.resolve("out.log")));
	}

	/**
	 * Runs Replicator with the arguments in this directory and returns what it printed.
	 */
	String run(String... args) throws Exception {
		Process p = java(Arrays.asList(args)).start();
		// Reads until the process closes its output, then waits up to 120 seconds; the exit code
		// is ignored.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor(120, TimeUnit.SECONDS);
		return out;
	}

	private ProcessBuilder java(List<String> args) {
		List<String> cmd = new ArrayList<String>();
		// The same java binary and class path as the test JVM, run in dir with stderr merged into
		// stdout.
		cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		cmd.addAll(Arrays.asList(JVM_FLAGS));
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(Replicator.class.getName());
		cmd.addAll(args);
		return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true);
	}

	boolean waitForExit() throws InterruptedException {
		// True only if the process ended within 30 seconds.
		return process.waitFor(30, TimeUnit.SECONDS);
	}

	@Override
	public void close() throws Exception {
		// Does nothing if start was never called.
		if (process != null) {
			process.destroy();
			process.waitFor(20, TimeUnit.SECONDS);
		}
	}

	String read(Path file) throws IOException {
		return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
	}

	private void write(String file, String text) throws IOException {
		Files.write(dir.resolve(file), text.getBytes(StandardCharsets.UTF_8));
	}

	static int freePort() throws IOException {
		// Port 0 lets the system pick a free loopback port; the socket closes before return, so
		// the port is only free as of that moment.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	static String mariadbUrl() {
		return System.getProperty("test.mariadb.url", "jdbc:mariadb://127.0.0.1:3306/");
	}

	static String postgresqlUrl() {
		return System.getProperty("test.postgresql.url", "jdbc:postgresql://127.0.0.1:5432/");
	}

	/**
	 * Runs statements on the server URL (no database) or a database URL, as test/test.
	 */
	static void sql(String url, String... statements) throws Exception {
		// Each statement runs in order on one statement object; the first failure stops the rest.
		try (Connection c = DriverManager.getConnection(url, "test", "test"); Statement st = c.createStatement()) {
			for (String s : statements) {
				st.execute(s);
			}
		}
	}
}
