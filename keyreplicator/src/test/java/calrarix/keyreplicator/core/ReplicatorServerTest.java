/*
 * Starts one replicator server from the sample configuration on a new MariaDB database and checks
 * it over HTTP and SOAP. A schedule that runs every minute is written into the channel config
 * before start. A realm file is added so that files need a login. The test then checks the
 * listener interface, the WSDL, file access, the configuration read back through SOAP, and that a
 * replication completes within the poll window. The database is dropped in finally even if the
 * server fails.
 */
package calrarix.keyreplicator.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import calrarix.keyreplicator.services.domainmodel.Server;
import calrarix.keyreplicator.services.domainmodel.WorkerStatus;

/**
 * Replicator --server started from the sample configuration answers on /interface, serves the
 * WSDL and the SOAP services, and runs the channel's scheduled replication.
 */
class ReplicatorServerTest {

	@Test
	void serverStartsFromSampleConfiguration(@TempDir Path dir) throws Exception {
		// A unique name per run, so leftovers from another run cannot clash.
		String db = "kr_start_" + Long.toHexString(System.nanoTime());
		TestServer.sql(TestServer.mariadbUrl(), "create database " + db,
				"create table " + db + ".item (id int primary key, name varchar(50))");
		try (TestServer server = new TestServer(dir, "sample", "org.mariadb.jdbc.Driver", TestServer.mariadbUrl() + db)) {
			String channelConfig = server.read(dir.resolve("channels/sample.config"));
			// Inserts the schedule just before the db element; "* * * * *" fires every minute.
			Files.write(dir.resolve("channels/sample.config"), channelConfig.replace("  <db>",
					"  <scheduleReplicate>\n    <cronExpression>* * * * *</cronExpression>\n  </scheduleReplicate>\n  <db>")
					.getBytes(StandardCharsets.UTF_8));
			// One admin user with password secret and role admin.
			Files.write(dir.resolve("realm.properties"), "admin: secret,admin\n".getBytes(StandardCharsets.UTF_8));
			server.start();
			String base = "http://127.0.0.1:" + server.port;

			// A known channel answers 200 and an unknown one 500; the reply address uses port 1
			// and is only recorded.
			assertEquals(200, get(base + "/interface?method=register-listener&recipientchannel=sample&replyTo=127.0.0.1:1"));
			assertEquals(500, get(base + "/interface?method=register-listener&recipientchannel=nosuch&replyTo=127.0.0.1:1"));
			assertEquals(200, get(base + "/services/KeyReplicatorServices?wsdl"));
			// with a realm, files need the admin login, except what peers download under /replication/
			assertEquals(401, get(base + "/channels/sample.config"));
			// Peers fetch logs under /replication/ without login, so this works while /channels/
			// answers 401.
			assertEquals(200, get(base + "/replication/sample/logs/replication.log"));
			// The earlier register-listener call is written to the channel log.
			assertTrue(server.read(dir.resolve("replication/sample/logs/replication.log"))
					.contains("Notification subscriber registered: 127.0.0.1:1"));

			ServiceClient client = new ServiceClient("127.0.0.1", server.port);
			assertEquals("1.0.51", client.getServices().getServerStatus().getVersionString());
			Server config = client.getServices().getServerConfiguration();
			assertEquals(server.port, config.getPort());
			assertEquals("127.0.0.1", config.getHostAddress());
			assertEquals(1, config.getChannels().size());
			assertEquals("sample", config.getChannels().get(0).getName());
			assertTrue(config.getChannels().get(0).isActive());

			// the replicate schedule runs within the next minute
			boolean replicated = false;
			// Polls once a second for up to 75 seconds, enough for the next minute boundary plus
			// the run itself.
			for (int i = 0; i < 75 && !replicated; i++) {
				Thread.sleep(1000);
				for (WorkerStatus ws : client.getServices().getStatusHistoryList("sample")) {
					replicated |= "Create changelog and update baseline".equals(ws.getWorkDescription()) && ws.isCompletedSuccessfully();
				}
			}
			assertTrue(replicated);
		} finally {
			TestServer.sql(TestServer.mariadbUrl(), "drop database " + db);
		}
	}

	private static int get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// At 400 and above the body is on the error stream, which may be null.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			if (in != null) {
				// The body is read and dropped; only the status code is returned.
				new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			return c.getResponseCode();
		}
	}
}
