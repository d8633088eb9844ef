/*
 * Runs AutoUpdateClient.checkForUpdates against an UpdateServerStandIn on a loopback port and
 * counts how often the application is told about a new version. start() points the base directory
 * at a temporary folder and installs an Application whose onNewVersionAvailable bumps notified.
 * check() writes config/updater.config with the server's port, runs the check, waits for its
 * worker threads and drains the UI queue before reading the count. The tests then compare the
 * count and the downloaded installer file.
 */
package com.ixdezo.marketplace;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ixdezo.gui.Application;
import com.ixdezo.gui.TestWindow;
import com.ixdezo.gui.util.ClientUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import updateserver.UpdateServerStandIn;

/**
 * The update check against the update-server stand-in on a free loopback port.
 */
class AutoUpdateClientTest {

	private static final byte[] INSTALLER = "installer of the next version\n".getBytes(StandardCharsets.UTF_8);

	@TempDir
	Path base;

	/**
	 * Starts at 0 for each test, because JUnit creates a new test instance per test method.
	 */
	private int notified;
	private String current;

	@BeforeEach
	void start() throws Exception {
		TestWindow.runLeftovers();
		ClientUtil.setBaseDir(base.toString());
		new Application() {
			@Override
			public void onNewVersionAvailable() {
				notified++;
			}
		};
		// The running version, which the tests either announce unchanged or extend, e.g. "2.4"
		// becomes "2.4.1" to look newer.
		current = Application.getInstance().getServices().getVersionNumberSemantic();
	}

	/**
	 * Runs one check with the stand-in announcing version and sha1, and returns how often the
	 * window was told about a new version.
	 */
	private int check(String version, String sha1) throws Exception {
		// Port 0 lets the server take any free port, and getPort() then gives the port that goes
		// into the config.
		UpdateServerStandIn server = new UpdateServerStandIn(0, version, INSTALLER, sha1);
		try {
			Files.createDirectories(base.resolve("config"));
			Files.writeString(base.resolve("config/updater.config"), "<updater baseurl=\"http://127.0.0.1:" + server.getPort() + "\"/>");
			// The check runs on threads it starts itself; the snapshot lets the loop below join
			// only the new threads with default "Thread-" names, waiting up to 20 s for each.
			Set<Thread> before = Thread.getAllStackTraces().keySet();
			new AutoUpdateClient().checkForUpdates();
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (!before.contains(t) && t.getName().startsWith("Thread-")) {
					t.join(20000);
				}
			}
			// readAndDispatch returns false once the queue is empty, so this runs every pending
			// runnable, including the notification.
			while (Display.getDefault().readAndDispatch()) {
				// runs the notification posted to the UI thread
			}
		} finally {
			server.stop();
		}
		return notified;
	}

	@Test
	void newerVersionIsDownloadedCheckedAndAnnounced() throws Exception {
		assertEquals(1, check(current + ".1", null));
		assertArrayEquals(INSTALLER, Files.readAllBytes(base.resolve(AutoUpdateClient.UPDATE_INSTALLER_EXE)));
	}

	@Test
	void sameVersionStaysQuiet() throws Exception {
		assertEquals(0, check(current, null));
		assertFalse(new File(base.toFile(), AutoUpdateClient.UPDATE_INSTALLER_EXE).exists());
	}

	@Test
	void downloadWithAnotherChecksumIsRefused() throws Exception {
		// The announced checksum is taken from other bytes, so it cannot match INSTALLER; the
		// count stays 0 even though the file was written.
		assertEquals(0, check(current + ".1", UpdateServerStandIn.sha1Hex("something else".getBytes(StandardCharsets.UTF_8))));
		// Downloaded, then refused for its checksum.
		assertArrayEquals(INSTALLER, Files.readAllBytes(base.resolve(AutoUpdateClient.UPDATE_INSTALLER_EXE)));
	}
}
