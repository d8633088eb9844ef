/*
 * Downloads one outbound changelog archive from the configured target channel over HTTP into the
 * local inbound directory. It then decrypts and extracts the archive's AES zip entries there and
 * tells the target the download finished. A static map holds, per target channel name, a
 * PersistentStringSet of file names in progress. A name is added before the download and removed
 * when the target acknowledges completion or when the download or extraction fails. Names that
 * were never acknowledged stay in the set, so each later completion attempt resends their
 * download-completed messages too.
 */
package calrarix.keyreplicator.workers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import calrarix.keyreplicator.core.Constants;
import calrarix.keyreplicator.core.Replicator;
import calrarix.keyreplicator.crypto.zip.AesZipFileDecrypter;
import calrarix.keyreplicator.crypto.zip.impl.AESDecrypter;
import calrarix.keyreplicator.crypto.zip.impl.AESDecrypterBC;
import calrarix.keyreplicator.crypto.zip.impl.ExtZipEntry;
import calrarix.keyreplicator.persistence.PersistentStringSet;
import calrarix.keyreplicator.services.domainmodel.Channel;
import calrarix.keyreplicator.util.UrlRequestHelper;

public class ChangelogDownloadWorker extends AbstractWorker  implements Constants {

	private String url;

	private String localChannel;

	private Replicator replicator;

	private Channel channel;

	private Channel target;
	
	/**
	 * The map is shared by all instances in the JVM and keyed by target channel name. Each set is
	 * named '<target>-active-downloads'.
	 */
	private static ConcurrentHashMap<String, PersistentStringSet> activeDownloadsPerChannel = new ConcurrentHashMap<String, PersistentStringSet>();

	public ChangelogDownloadWorker(String localChannel, String filename) throws Exception {
		super(localChannel, "Download changelog");
		this.localChannel = localChannel;
		this.replicator = Replicator.getInstance(localChannel);
		this.channel = replicator.getChannelConfiguration().load();
		this.target = channel.getTarget();
		if (this.target == null || this.target.getHost() == null)
			throw new Exception("Target channel not configured properly for "
					+ localChannel);
		String targetHost = target.getHost().getHostAddress();
		int targetPort = target.getHost().getPort();
		String outboundPath = "replication/" + target.getName() + "/outbound/";
		this.url = "http://" + targetHost + ":"
				+ targetPort + "/"
				+ outboundPath + filename;
		// The set is created the first time a target name is seen, and later workers for that
		// target reuse it.
		if (!activeDownloadsPerChannel.containsKey(target.getName())) {
			PersistentStringSet activeSet = new PersistentStringSet(target.getName() + "-active-downloads", 500);
			activeDownloadsPerChannel.put(target.getName(), activeSet);
		}
	}

	public void execute() throws Exception {
		try {
			getStatus().setRunning();
			String[] parts = this.url.split("/");
			String filename;
			if (parts.length > 0)
				filename = parts[parts.length - 1];
			else
				filename = this.url;
			String inbound = Replicator.getBaseDirectory()+ "replication/" + this.localChannel + "/inbound/";

			String path = inbound  + filename;

			PersistentStringSet activePerChannel = activeDownloadsPerChannel.get(target.getName());			
			// A name already in the set is not downloaded again. The else branch only retries the
			// pending completion messages.
			if (!activePerChannel.getSet().contains(filename)) {
				activePerChannel.getSet().add(filename);
				activePerChannel.flush();				
				File file = new File(path);

				try {
					String msg =  "Downloading " + file;
					this.replicator.getLog().info(msg);
					getStatus().getEvents().add(msg);
					UrlRequestHelper.get(this.url, file);
				} catch (Exception ex) {
					getStatus().setException(ex.toString());
					activePerChannel.getSet().remove(filename);
					activePerChannel.flush();
					throw ex;
				}

				// Only .zip files are extracted, acknowledged and deleted. Any other file stays in
				// inbound as downloaded, and its name stays in the active set.
				if (path.endsWith(".zip")) {
					AESDecrypter decrypter = new AESDecrypterBC();
					List<File> extracted = new ArrayList<File>();
					try {
						AesZipFileDecrypter unzip = new AesZipFileDecrypter(file,decrypter);
						try {
							List<ExtZipEntry> zipEntries = unzip.getEntryList();
							for (ExtZipEntry zipEntry : zipEntries) {
								// entryTarget refuses entry names that resolve outside inbound,
								// before any entry is written.
								File entryFile = entryTarget(inbound, zipEntry.getName());
								extracted.add(entryFile);
								unzip.extractEntry(zipEntry, entryFile, Replicator.getEncryptPassword());
							}
						} finally {
							unzip.close();
						}
					} catch (Exception ex) {
						// Partly extracted changelogs would be applied now and again after the retry.
						for (File f : extracted)
							f.delete();
						activePerChannel.getSet().remove(filename);
						activePerChannel.flush();
						throw ex;
					}
					
					// Notify the outgoing channel that the download is complete
					getStatus().getEvents().add("Notifying that the download is complete");
					
					// Sends completion for this file and for every other name still pending in the
					// set.
					sendDownloadCompleted(activePerChannel);

					// Delete the downloaded zip file
					if (!file.delete()) {
						// Failing to delete the archive marks the job failed and switches off the
						// channel's whole work queue.
						getStatus().getEvents().add("Unable to delete file");
						getStatus().setFailed();
						replicator.getLog().fatal("Could not delete received changelog archive: "
										+ file.getAbsolutePath() + ". Deactivating all jobs.");
						replicator.setWorkQueueActive(false);
					}
				}
			} else {
				replicator.getLog().warning("Ignoring an already active download: " + path);
				sendDownloadCompleted(activePerChannel);
			}
			getStatus().setCompletedSuccessfully();

		} catch (Exception ex) {
			getStatus().setException(ex.toString());
			replicator.getLog().error("Could not download changelog", ex);
			throw ex;
		}
	}

	/**
	 * Iterates over a copy because acknowledged names are removed from the live set during the
	 * loop. A failed send leaves its name in place for the next call.
	 */
	private void sendDownloadCompleted(PersistentStringSet activePerChannel) {
		Set<String> filenames = new LinkedHashSet<String>();
		filenames.addAll(activePerChannel.getSet());
		for (String filename : filenames) {

			try {
				replicator.getServiceClient().downloadCompleted(target.getName(), filename);
				activePerChannel.getSet().remove(filename);
				activePerChannel.flush();
			} catch (Exception ex) {
				String msg = "Could not send download-completed message. Queued up for later attempt: " + filename; 
				getStatus().getEvents().add(msg);
				replicator.getLog().warning(msg, ex);
			}
		}
	}

	/**
	 * Compares canonical paths so '..' segments are resolved. With inbound '/data/in', the entry
	 * '../x' resolves to '/data/x', which lacks the '/data/in/' prefix and is refused. The
	 * appended separator stops a sibling such as '/data/in2/x' from matching.
	 */
	private File entryTarget(String inbound, String entryName) throws IOException {
		File dir = new File(inbound).getCanonicalFile();
		File entryFile = new File(inbound + "/" + entryName);
		String dirPath = dir.getPath();
		if (!dirPath.endsWith(File.separator)) {
			dirPath += File.separator;
		}
		if (!entryFile.getCanonicalPath().startsWith(dirPath)) {
			throw new IOException("Zip entry is outside of the inbound directory: " + entryName);
		}
		return entryFile;
	}

	private void copyInputStream(InputStream in, OutputStream out)
			throws IOException {
		byte[] buffer = new byte[1024];
		int len;

		while ((len = in.read(buffer)) >= 0) {
			out.write(buffer, 0, len);
		}
	}

}
