/*
 * Checks an update server on a background thread and stages a verified installer file for the
 * running application. The thread reads the base URL from updater.config, downloads the server's
 * version.xml into version-server.xml and loads it as an Installer. If the offered version is
 * newer, it keeps an existing KeyDeveloperSetup64.exe whose SHA-1 matches the manifest or
 * downloads a new one, and it notifies the application only on a match. A static lock lets only
 * one check run at a time, and later calls log and return.
 */
package com.ixdezo.marketplace;

import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.ixdezo.gui.Application;
import com.ixdezo.gui.util.ClientUtil;
import com.ixdezo.marketplace.model.Installer;
import com.ixdezo.marketplace.model.Updater;
import com.ixdezo.persistence.ConfigStorage;
import com.ixdezo.util.SortUtil;

import java.io.File;
import java.net.URL;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoUpdateClient {
	Logger logger = LoggerFactory.getLogger(AutoUpdateClient.class);
	public static final String UPDATE_INSTALLER_EXE="KeyDeveloperSetup64.exe";

	// Timeout in milliseconds
	private static final int CONNECTION_TIMEOUT = 20000, READ_TIMEOUT = 20000;
	/**
	 * Static, so concurrent checks from every instance contend for the same lock.
	 */
	private static ReentrantLock lock = new ReentrantLock();

	public void checkForUpdates() {
		new Thread(()->{
			// tryLock does not wait, so a second check started while one is running skips its work
			// instead of queueing.
			boolean locked = lock.tryLock();
			try {
				if(locked){
					logger.info("Checking for updates");

					ConfigStorage xmlupdater = new ConfigStorage(ClientUtil.getConfigDir() + "/updater.config");
					// Registering the annotations before load lets the "updater" root element map
					// to Updater.
					ConfigStorage.getXStream().processAnnotations(Updater.class);
					Updater updater = (Updater) xmlupdater.load();

					// Get the manifest from the update server
					File versionFileFromServer = new File(ClientUtil.getBasedir() + "/version-server.xml");
					FileUtils.copyURLToFile(new URL(updater.getBaseurl() + "/version.xml"),
							versionFileFromServer, CONNECTION_TIMEOUT, READ_TIMEOUT);
					ConfigStorage xml = new ConfigStorage(versionFileFromServer.getAbsolutePath());
					ConfigStorage.getXStream().processAnnotations(Installer.class);
					Installer installer = (Installer) xml.load();
					// The manifest needs a version and a SHA-1; the versionCompare result then
					// decides, and a result of 0 or less means the server offers nothing newer
					// than the running version.
					if(null != installer && ClientUtil.isValidString(installer.getSha1()) && ClientUtil.isValidString(installer.getVersion())){

						// Is the latest version greater than what we have?
						if(SortUtil.versionCompare(installer.getVersion(),
								Application.getInstance().getServices().getVersionNumberSemantic()) <= 0){
							logger.info("Already on the latest version");
						} else {
							// We have a valid manifest
							// Check for an already downloaded installer
							String manifestHash = installer.getSha1().trim().toLowerCase();
							File target = new File(ClientUtil.getBasedir() +
									File.separator + AutoUpdateClient.UPDATE_INSTALLER_EXE);
							boolean download = true;
							if(target.exists()){
								// Guava's HashCode.toString yields lowercase hex, and both sides
								// are trimmed and lowercased so the manifest hash compares
								// case-insensitively.
								HashCode sha1 = Files.hash(target, Hashing.sha1());
								String fileHash = sha1.toString().trim().toLowerCase();
								// And the existing one is the correct one?
								if(fileHash.equals(manifestHash)){
									download = false;
									logger.info("Latest installer already downloaded");
									// The notification goes through Application.asyncExec instead
									// of being called directly from this worker thread.
									Application.asyncExec(()->Application.getInstance().onNewVersionAvailable());
								}
							}

							if(download){
								// Download the latest installer
								logger.info("Downloading latest installer");
								// The download overwrites any existing file at the target path.
								FileUtils.copyURLToFile(new URL(installer.getInstallerURL()),
										target, CONNECTION_TIMEOUT, READ_TIMEOUT);
								logger.info("Download complete");

								// Valid download?
								HashCode sha1 = Files.hash(target, Hashing.sha1());
								String fileHash = sha1.toString().trim().toLowerCase();
								// On a mismatch the bad file stays in place, and the next check
								// hashes it, finds it differs and downloads again.
								if(fileHash.equals(manifestHash)){
									logger.info("Downloaded file and manifest SHA1 match");
									Application.asyncExec(()->Application.getInstance().onNewVersionAvailable());
								} else {
									// Invalid download
									logger.error("Downloaded file and manifest SHA1 hashes do not match");
									logger.error("HASH DOWNLOADED : [" + fileHash + "]");
									logger.error("HASH MANIFEST   : [" + manifestHash + "]");
								}
							}
						}

					} else {
						logger.warn("Could not auto-update: Invalid manifest");
					}
				} else{
					// Only one thread should process this at a time
					logger.debug("An update check is already in flight");
				}
			} catch(Throwable ex){
				// Any failure, such as a network timeout, a missing config or an unreadable
				// manifest, is logged here and the thread ends.
				logger.error("Checking for updates failed", ex);
			} finally{
				// Guarded because unlocking a lock this thread never acquired would throw
				// IllegalMonitorStateException.
				if(lock.isHeldByCurrentThread()){
					lock.unlock();
				}
			}
		}).start();
	}

	/**
	 * The worker thread inherits non-daemon status from main, so the JVM stays alive until the
	 * check finishes.
	 */
	public static void main(String... args) throws Exception{
		new AutoUpdateClient().checkForUpdates();
	}
}
