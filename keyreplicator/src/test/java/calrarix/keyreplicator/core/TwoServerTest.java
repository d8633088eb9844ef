/*
 * Runs two replicator processes on loopback: server A with channel src on MariaDB and server B
 * with channel dst on PostgreSQL, each the other's target. PER_CLASS lets the non-static
 * startServers fill instance fields that all tests share. The ordered tests build on each other's
 * rows and changelogs, and test 7 stops both servers. The archive test uses neither server. Data
 * travels through command-line runs (run) and SOAP calls, and asynchronous jobs are waited for
 * with await.
 */
package calrarix.keyreplicator.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import calrarix.keyreplicator.crypto.zip.AesZipFileDecrypter;
import calrarix.keyreplicator.crypto.zip.impl.AESDecrypterBC;
import calrarix.keyreplicator.crypto.zip.impl.ExtZipEntry;
import calrarix.keyreplicator.metadata.ColumnInfo;
import calrarix.keyreplicator.notifications.INotificationHandler;
import calrarix.keyreplicator.notifications.NotificationServer;
import calrarix.keyreplicator.services.KeyReplicatorServices;
import calrarix.keyreplicator.services.domainmodel.Channel;
import calrarix.keyreplicator.services.domainmodel.Database;
import calrarix.keyreplicator.services.domainmodel.Server;
import calrarix.keyreplicator.services.domainmodel.Table;
import calrarix.keyreplicator.services.domainmodel.WorkerStatus;
import calrarix.keyreplicator.util.Compressor;
import calrarix.keyreplicator.util.UrlRequestHelper;

/**
 * Two replicator servers on loopback, each started as its own process: channel src on MariaDB
 * (server A) and channel dst on PostgreSQL (server B), each the other's target.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(OrderAnnotation.class)
class TwoServerTest {

	/** The archive password of both servers, instead of the built-in one. */
	static final String PASSWORD = "two-server-test";

	/**
	 * The same table on both sides, with nullable price and timestamp, so null values also
	 * replicate.
	 */
	private static final String TABLE = "create table item (id int primary key, name varchar(50), price decimal(10,2), created timestamp null)";

	private final String dbName = "kr_two_" + Long.toHexString(System.nanoTime());
	/**
	 * nullDatabaseMeansCurrent makes MariaDB metadata calls with a null catalog use the current
	 * database.
	 */
	private final String urlA = TestServer.mariadbUrl() + dbName + "?nullDatabaseMeansCurrent=true";
	/**
	 * autosave=always makes the PostgreSQL driver set a savepoint before each statement, so one
	 * failed statement does not abort the whole transaction.
	 */
	private final String urlB = TestServer.postgresqlUrl() + dbName + "?autosave=always";
	private TestServer a;
	private TestServer b;
	private KeyReplicatorServices soapA;
	private KeyReplicatorServices soapB;

	@BeforeAll
	void startServers(@TempDir Path dir) throws Exception {
		TestServer.sql(TestServer.mariadbUrl(), "create database " + dbName);
		// PostgreSQL needs an existing database to connect to, here postgres, before it can create
		// a new one.
		TestServer.sql(TestServer.postgresqlUrl() + "postgres", "create database " + dbName);
		// Both databases get the same two rows, so the channels start from equal data.
		for (String url : new String[] { urlA, urlB }) {
			TestServer.sql(url, TABLE, "insert into item values (1, 'one', 1.50, '2024-01-02 03:04:05')",
					"insert into item values (2, 'two', null, null)");
		}
		a = new TestServer(dir.resolve("a"), "src", "org.mariadb.jdbc.Driver", urlA);
		b = new TestServer(dir.resolve("b"), "dst", "org.postgresql.Driver", urlB);
		// Both configs are written before either process starts, and each port is already known
		// from its constructor.
		a.setTarget("dst", b.port);
		b.setTarget("src", a.port);
		a.start();
		b.start();
		soapA = new ServiceClient("127.0.0.1", a.port).getServices();
		soapB = new ServiceClient("127.0.0.1", b.port).getServices();
	}

	@AfterAll
	void stopServers() throws Exception {
		try {
			a.close();
			b.close();
		} finally {
			// The databases are dropped even when stopping a server throws.
			TestServer.sql(TestServer.mariadbUrl(), "drop database " + dbName);
			TestServer.sql(TestServer.postgresqlUrl() + "postgres", "drop database " + dbName);
		}
	}

	@Test
	@Order(1)
	void replicateSendApplyNotifiesSubscribers() throws Exception {
		a.run("--replicate", "src"); // first run: takes the baseline
		TestServer.sql(urlA, "insert into item values (3, 'three', 3.25, '2024-05-06 07:08:09')",
				"update item set name = 'uno' where id = 1", "delete from item where id = 2");
		// The second replicate records insert 3, the change of id 1 and the deletion of id 2
		// against that baseline.
		a.run("--replicate", "src");
		assertTrue(a.run("--dump", "src").contains("INSERT INTO item (id, name, price, created) VALUES (3, 'three'"));
		a.run("--send", "src");
		// send puts exactly one changelog into B's inbound directory.
		assertEquals(1, clogs(b.dir.resolve("replication/dst/inbound")));

		int notificationPort = TestServer.freePort();
		LinkedBlockingQueue<String> got = new LinkedBlockingQueue<String>();
		// The subscriber registers for dst with server B and listens on its own free port.
		NotificationServer subscriber = new NotificationServer(new INotificationHandler() {
			public void onApplyComplete(String recipientChannel) {
				got.add("apply-complete " + recipientChannel);
			}

			public void onTableDirty(String recipientChannel, String tableName) {
				got.add("table-dirty " + recipientChannel + " " + tableName);
			}
		}, "dst", "127.0.0.1:" + b.port, "127.0.0.1", notificationPort);
		try {
			long t0 = System.currentTimeMillis();
			assertTrue(soapB.initiateApply("dst"));
			// await ignores older apply statuses because of t0.
			assertTrue(await(soapB, "dst", "Apply received changelogs", t0).isCompletedSuccessfully());
			assertEquals("apply-complete dst", got.poll(10, TimeUnit.SECONDS));
			// Calls the subscriber's own endpoint directly to check its table-dirty path.
			UrlRequestHelper.get("http://127.0.0.1:" + notificationPort + "/notifications?method=table-dirty&recipientchannel=dst&tablename=item");
			assertEquals("table-dirty dst item", got.poll(10, TimeUnit.SECONDS));
		} finally {
			subscriber.stop();
		}
		assertEquals(rows(urlA), rows(urlB));
		// Row 2 is gone, row 1 is renamed, and row 3 is added.
		assertEquals("[1 uno, 3 three]", rows(urlB).toString());
	}

	@Test
	@Order(2)
	void conflictModesFailThenKeepExisting() throws Exception {
		// Both sides insert key 7, so applying A's insert on B conflicts.
		TestServer.sql(urlA, "insert into item values (7, 'from a', null, null)");
		TestServer.sql(urlB, "insert into item values (7, 'from b', null, null)");
		a.run("--replicate", "src");
		a.run("--send", "src");

		long t0 = System.currentTimeMillis();
		soapB.initiateApply("dst");
		WorkerStatus failed = await(soapB, "dst", "Apply received changelogs", t0);
		assertTrue(failed.hasFailed(), failed.getException());
		// After the failed apply the changelog is still in B's inbound directory.
		assertEquals(1, clogs(b.dir.resolve("replication/dst/inbound")));

		Table item = new Table("item");
		item.setOwningChannel("dst");
		item.setConflictResolutionType("keepexisting");
		soapB.saveTable(item);
		// Reactivating with these flags clears the failed transaction, so the same changelog is
		// applied again.
		assertTrue(soapB.setActive("dst", true, false)); // clears the failed transaction
		t0 = System.currentTimeMillis();
		soapB.initiateApply("dst");
		assertTrue(await(soapB, "dst", "Apply received changelogs", t0).isCompletedSuccessfully());
		// keepexisting skips the duplicate insert, so B keeps its own row 7.
		assertTrue(b.read(b.dir.resolve("replication/dst/logs/replication.log")).contains("1 duplicates were ignored"));
		assertTrue(rows(urlB).contains("7 from b"));
	}

	@Test
	@Order(3)
	void replicateSendReceiveBothWays() throws Exception {
		TestServer.sql(urlA, "insert into item values (8, 'eight a', null, null)");
		TestServer.sql(urlB, "insert into item values (9, 'nine b', 9, '2025-01-01 00:00:00')");
		// B's first replicate takes its baseline, so this round carries A's row only
		String out = a.run("--replicatesendreceive", "src", "127.0.0.1", String.valueOf(a.port));
		assertTrue(out.contains("Completed successfully"), out);
		// status.log ends with the outcome line of the last job.
		assertTrue(a.read(a.dir.resolve("status.log")).endsWith("SUCCESS\n"));
		assertTrue(rows(urlB).contains("8 eight a"));

		TestServer.sql(urlB, "insert into item values (10, 'ten b', null, null)");
		out = a.run("--replicatesendreceive", "src", "127.0.0.1", String.valueOf(a.port));
		assertTrue(out.contains("Completed successfully"), out);
		// The second round carries B's row 10 to A.
		assertTrue(rows(urlA).contains("10 ten b"));

		// --receive asks B to push, --apply applies here
		TestServer.sql(urlB, "insert into item values (11, 'eleven b', null, null)");
		b.run("--replicate", "dst");
		a.run("--receive", "src");
		// receive asks B to push, so A waits up to 10 seconds for a changelog to arrive before
		// applying.
		for (int i = 0; i < 100 && clogs(a.dir.resolve("replication/src/inbound")) == 0; i++) {
			Thread.sleep(100);
		}
		a.run("--apply", "src");
		assertTrue(rows(urlA).contains("11 eleven b"));
	}

	@Test
	@Order(4)
	void changelogsThroughSoap() throws Exception {
		TestServer.sql(urlB, "insert into item values (12, 'twelve b', null, null)");
		// corr-1 names this job so its result can be polled.
		assertTrue(soapB.createChangelogs("dst", "corr-1"));
		Integer result = null;
		// Polls up to 60 seconds while the status is still null.
		for (int i = 0; i < 600 && result == null; i++) {
			Thread.sleep(100);
			result = soapB.pollWorkerStatus("dst", "corr-1");
		}
		assertEquals(KeyReplicatorServices.WORKER_STATUS_SUCCEEDED, result);
		// Reading the result once removes it, so the next poll returns null.
		assertNull(soapB.pollWorkerStatus("dst", "corr-1"));
		String[] zips = soapB.getOutboundChangelogs("dst");
		assertEquals(1, zips.length);

		long t0 = System.currentTimeMillis();
		soapA.downloadChangelog("src", zips[0]);
		assertTrue(await(soapA, "src", "Download changelog", t0).isCompletedSuccessfully());
		// An empty list comes back as null, not as an empty array.
		assertNull(soapB.getOutboundChangelogs("dst")); // downloadCompleted removed it
		t0 = System.currentTimeMillis();
		soapA.initiateApply("src");
		assertTrue(await(soapA, "src", "Apply received changelogs", t0).isCompletedSuccessfully());
		assertTrue(rows(urlA).contains("12 twelve b"));

		TestServer.sql(urlA, "insert into item values (13, 'thirteen a', null, null)");
		a.run("--replicate", "src");
		t0 = System.currentTimeMillis();
		// The send job is the one that compresses and pushes A's changelog to B.
		assertTrue(soapA.initiateSend("src"));
		assertTrue(await(soapA, "src", "Compress and send changelogs", t0).isCompletedSuccessfully());
		t0 = System.currentTimeMillis();
		soapB.initiateApply("dst");
		assertTrue(await(soapB, "dst", "Apply received changelogs", t0).isCompletedSuccessfully());
		assertTrue(rows(urlB).contains("13 thirteen a"));
	}

	@Test
	@Order(5)
	void configurationThroughSoap() throws Exception {
		// round trip of an existing channel keeps its database
		Server server = soapA.getServerConfiguration();
		Channel src = server.getChannels().get(0);
		// The channel's database survives the round trip through SOAP.
		assertEquals(urlA, src.getDb().getUrl());
		src.setDescription("changed");
		soapA.saveChannel(src);
		String config = a.read(a.dir.resolve("channels/src.config"));
		assertTrue(config.contains("<description>changed</description>") && config.contains("<tableName>item</tableName>"));

		// a new channel starts, gets a database and a filtered, aliased table
		Channel extra = new Channel();
		extra.setName("extra");
		soapA.saveChannel(extra);
		assertTrue(a.read(a.dir.resolve("keyreplicator.config")).contains("<name>extra</name>"));
		// The first history entry of a new channel is its creation.
		assertEquals("Created new channel", soapA.getStatusHistoryList("extra").get(0).getWorkDescription());
		Database db = new Database();
		db.setOwningChannel("extra");
		db.setDriver("org.mariadb.jdbc.Driver");
		db.setUrl(urlA);
		db.setUser("test");
		db.setPassword("test");
		db.addTable(new Table("item"));
		// a table whose key is its last column, and a where clause that starts with WHERE
		TestServer.sql(urlA, "create table tag (label varchar(20), id int primary key)", "insert into tag values ('old', 1)");
		db.addTable(new Table("tag"));
		soapA.saveDatabase(db);
		// The channel must be active before the table settings and replication below.
		assertTrue(soapA.setActive("extra", true, false));
		Table item = new Table("item");
		item.setOwningChannel("extra");
		item.setIncludedColumns("id,name");
		item.setAlias("item_copy");
		item.setWhere("WHERE id > 0");
		soapA.saveTable(item);
		// Restricting columns adds a column filter to the channel config.
		assertTrue(a.read(a.dir.resolve("channels/extra.config")).contains("ColumnFilteringTransformator"));
		a.run("--replicate", "extra");
		TestServer.sql(urlA, "insert into item values (14, 'fourteen', 14, null)", "update item set price = 99 where id = 1",
				"update tag set label = 'new' where id = 1");
		// The first replicate of extra took the baseline; this one records the changes.
		a.run("--replicate", "extra");
		String dump = a.run("--dump", "extra");
		assertTrue(dump.contains("INSERT INTO item_copy (id, name) VALUES (14, 'fourteen')"), dump);
		// Only price changed on id 1, and price is filtered out, so no update is recorded, not
		// even one for item_copy, whose name also starts with "UPDATE item".
		assertFalse(dump.contains("UPDATE item"), dump);
		// The tag update is keyed on id, although id is the last column.
		assertTrue(dump.contains("UPDATE tag SET label='new' WHERE id=1"), dump);

		Channel copy = soapA.deepCopy(extra);
		assertEquals("extra", copy.getName());
		assertTrue(soapA.setActive("extra", false, false));
		// Deactivation is written asynchronously, so the config is polled for up to 5 seconds.
		for (int i = 0; i < 50 && a.read(a.dir.resolve("channels/extra.config")).contains("<active>true"); i++) {
			Thread.sleep(100);
		}
		assertTrue(a.read(a.dir.resolve("channels/extra.config")).contains("<active>false"));

		Server b2 = soapB.getServerConfiguration();
		b2.setLogLevel("DEBUG");
		soapB.saveServer(b2);
		// saveServer writes the changed log level into B's server config.
		assertTrue(b.read(b.dir.resolve("keyreplicator.config")).contains("<logLevel>DEBUG</logLevel>"));
		assertEquals("1.0.51", soapB.getServerStatus().getVersionString());
	}

	@Test
	@Order(6)
	void fileJobs() throws Exception {
		a.run("--replicate", "src");
		assertTrue(a.run("--stats", "src").contains("INSERTS:"));
		a.run("--dumpbaselines", "src");
		// The text dump lists entries by key, starting with id 1.
		assertTrue(a.read(a.dir.resolve("replication/src/baseline/item.rep.baseline.txt")).startsWith("1, MD5 = ["));
		a.run("--fixbaselines", "src", "item");
		// fixbaselines leaves a next baseline file for the table.
		assertTrue(Files.exists(a.dir.resolve("replication/src/baseline/item.rep.nextbaseline")));
		assertTrue(a.run("--help").contains("--replicatesendreceive"));
		// Without a channel name the command prints a usage error instead of running.
		assertTrue(a.run("--replicate").contains("--replicate requires a channel name"));

		// the baseline holds the keys in order, read back through BaselineReader
		Replicator.setBaseDirectory(a.dir.toString());
		// Describes the single integer key column, so the reader can decode each key.
		ColumnInfo id = new ColumnInfo();
		id.setColName("id");
		id.setSqlDataType(java.sql.Types.INTEGER);
		ArrayList<ColumnInfo> keys = new ArrayList<ColumnInfo>();
		keys.add(id);
		BaselineReader reader = new BaselineReader(a.dir.resolve("replication/src/baseline/item.rep.baseline").toFile(), keys);
		List<Object> ids = new ArrayList<Object>();
		try {
			// Each entry carries a 16-byte MD5 that readEntry fills in.
			byte[] md5 = new byte[16];
			// Reads exactly as many entries as A has rows; one more read must hit the end of the
			// file.
			for (int i = 0; i < rows(urlA).size(); i++) {
				ArrayList<Object> key = new ArrayList<Object>();
				reader.readEntry(key, md5);
				ids.add(key.get(0));
			}
			assertThrows(java.io.EOFException.class, () -> reader.readEntry(new ArrayList<Object>(), new byte[16]));
		} finally {
			reader.close();
			Replicator.setBaseDirectory("");
		}
		List<Object> expected = new ArrayList<Object>();
		for (String row : rows(urlA)) {
			expected.add(Integer.valueOf(row.split(" ")[0]));
		}
		// The baseline keys follow the same id order as the query.
		assertEquals(expected, ids);
	}

	@Test
	@Order(7)
	void shutdownEndsTheServers() throws Exception {
		// a graceful shutdown lets the queued work (a metadata reload, two replications) finish
		soapA.saveChannel(soapA.getServerConfiguration().getChannels().get(0));
		soapA.createChangelogs("src", "corr-2");
		soapA.createChangelogs("src", "corr-3");
		try {
			// Graceful shutdown lets the two queued jobs finish before the process exits.
			soapA.shutdown(false);
		} catch (Exception expected) {
			// the process halts before it answers
		}
		// Waits up to 30 seconds for the process to end.
		assertTrue(a.waitForExit(), "server A still running");
		try {
			// B is stopped with the other flag value and must also exit.
			soapB.shutdown(true);
		} catch (Exception expected) {
			// the process halts before it answers
		}
		assertTrue(b.waitForExit(), "server B still running");
	}

	@Test
	void archivesAreNotReadableWithTheBuiltInPassword(@TempDir Path dir) throws Exception {
		File clog = Files.writeString(dir.resolve("1.clog"), "entry").toFile();
		File zip = dir.resolve("1.zip").toFile();
		// Compressor takes the password from this system property; clearing it in finally leaves
		// no property for later tests.
		System.setProperty("encryptPassword", PASSWORD);
		try {
			new Compressor().compress(zip.getPath(), new File[] { clog });
		} finally {
			System.clearProperty("encryptPassword");
		}
		AesZipFileDecrypter unzip = new AesZipFileDecrypter(zip, new AESDecrypterBC());
		ExtZipEntry entry = unzip.getEntryList().get(0);
		// The built-in password must fail on an archive written with PASSWORD.
		assertThrows(Exception.class, () -> unzip.extractEntry(entry, dir.resolve("out").toFile(), Constants.ENCRYPT_DEFAULT_PWD));
		unzip.extractEntry(entry, dir.resolve("out").toFile(), PASSWORD);
		assertEquals("entry", Files.readString(dir.resolve("out")));
	}

	/**
	 * Waits for the newest status with this description that started at or after t0 to finish.
	 */
	private static WorkerStatus await(KeyReplicatorServices soap, String channel, String description, long t0) throws Exception {
		// Up to 1200 polls of 100 ms, about 2 minutes, scanning each list from its newest end.
		for (int i = 0; i < 1200; i++) {
			List<WorkerStatus> list = soap.getStatusHistoryList(channel);
			for (int j = list.size() - 1; j >= 0; j--) {
				WorkerStatus ws = list.get(j);
				// Statuses that started up to one second before t0 still count; only finished
				// ones, successful or failed, are returned.
				if (description.equals(ws.getWorkDescription()) && ws.getStartTime() >= t0 - 1000
						&& (ws.isCompletedSuccessfully() || ws.hasFailed())) {
					return ws;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No finished status: " + description);
	}

	private static int clogs(Path dir) {
		// Counts .clog files directly in dir, which must exist.
		return dir.toFile().list((d, name) -> name.endsWith(".clog")).length;
	}

	/**
	 * The rows of item as "id name", by id.
	 */
	private static List<String> rows(String url) throws Exception {
		List<String> res = new ArrayList<String>();
		try (Connection c = DriverManager.getConnection(url, "test", "test");
				ResultSet rs = c.createStatement().executeQuery("select id, name from item order by id")) {
			while (rs.next()) {
				res.add(rs.getInt(1) + " " + rs.getString(2));
			}
		}
		return res;
	}
}
