/*
 * Packs a channel's outbound changelog files into one zip named after the transaction ID and moves
 * the packed files to the trash bin. Unless compressOnly is set, it then uploads every zip in the
 * outbound directory and deletes each one after upload. Progress is recorded as TransactionManager
 * action/state pairs for 'changelog.send' and 'changelog.send.compress', set to started, success
 * or failed and cleared at the end. Any exception is logged, stored in the status and rethrown.
 */
package calrarix.keyreplicator.workers;

import java.io.File;
import java.io.FilenameFilter;

import calrarix.keyreplicator.core.ChangelogProcessor;
import calrarix.keyreplicator.core.Constants;
import calrarix.keyreplicator.core.Replicator;
import calrarix.keyreplicator.core.TransactionManager;
import calrarix.keyreplicator.services.domainmodel.Channel;
import calrarix.keyreplicator.util.Compressor;

public class ChangelogSenderWorker extends AbstractWorker implements Constants {
	private String localChannel;

	private Replicator replicator;

	private boolean compressOnly;

	public ChangelogSenderWorker(String localChannel, boolean compressOnly) {
		super(localChannel, compressOnly ? "Compress changelogs"
				: "Compress and send changelogs");
		this.localChannel = localChannel;
		replicator = Replicator.getInstance(localChannel);
		this.compressOnly = compressOnly;
	}

	public void execute() throws Exception {
		try {
			getStatus().setRunning();
			Channel channel = replicator.getChannelConfiguration().load();
			Channel target = channel.getTarget();
			// With no target the method marks the status completed and returns.
			if (target == null || target.getHost() == null) {
				replicator.getLog().info(
						"No target channel specified for " + localChannel);
				getStatus().setCompletedSuccessfully();
				return;
			}

			String outboundPath = Replicator.getBaseDirectory() + "replication" + "/"
					+ localChannel + "/" + "outbound" + "/";

			TransactionManager txManager = new TransactionManager(localChannel);
			// The transaction manager is initialized even when there are no changelogs, so the
			// send action is still recorded as started and then success.
			txManager.initialize(true);
			txManager.setActionAndState(
					"changelog.send", "started");

			File[] clogs = ChangelogProcessor.getChangeLogFiles(localChannel,
					"outbound");
			if (clogs != null && clogs.length > 0) {

				txManager.setActionAndState(
						"changelog.send.compress",
						"started");
				try {
					
						// Naming the zip after the transaction ID gives each batch its own file,
						// for example outbound/<id>.zip.
						String zipFile = outboundPath
						 + txManager.getTransactionID() + ".zip"; 
						replicator.getLog().debug("Compressing to: " + zipFile);
						new Compressor().compress(outboundPath
								+ txManager.getTransactionID() + ".zip", clogs);					
					
					// Changelogs are moved away only after compression succeeded. If compress
					// throws, they stay in outbound for the next run.
					for (File clog : clogs) {
						replicator.getLog().debug("Deleting: " + clog.getPath());
	
						moveToTrash(clog);
					}
					txManager.setActionAndState("changelog.send.compress",
							"success");
				} catch (Exception ex) {
					txManager.setActionAndState("changelog.send.compress",
							"failed");
					txManager.setActionAndState("changelog.send",
							"failed");
					throw ex;
				}
			}
			txManager.setActionAndState("changelog.send",
					"success");

			txManager.clearAction();

			if (!compressOnly) {
				// Uploads every zip in outbound, including zips left behind by earlier runs whose
				// upload failed.
				File[] zipFiles = getZipFiles(localChannel, "outbound");
				for (File zipFile : zipFiles) {
					try {
						replicator.getUploadClient().upload(this.replicator.getLog(), "changelog",
								zipFile);
						if (!zipFile.delete()) {
							replicator.getLog().error("Could not delete " + zipFile.getName() + " after upload.");
						}
					} catch (Exception ex) {
						replicator.getLog().error("Could not upload " + zipFile.getName(), ex);
						// Rethrowing stops at the first failed upload, and the remaining zips stay
						// in outbound.
						throw ex;
					}				
				}
			}

			getStatus().setCompletedSuccessfully();
		} catch (Exception ex) {
			replicator.getLog().error("ChangelogSenderWorker failed", ex);
			getStatus().setException(ex.toString());
			throw ex;
		} 
	}

	/**
	 * Renames the file into the trash bin with an 'outbound-' prefix. If the rename fails the file
	 * is deleted, and a failed delete is only logged.
	 */
	private void moveToTrash(File changelog) {
		File trashbinDir = new File(replicator.getTrashbinDir());
		trashbinDir.mkdir();
		if (!changelog.renameTo(new File(trashbinDir, "outbound-"
				+ changelog.getName()))) {
			replicator.getLog().warning(
					"Could not move " + changelog.getPath()
							+ " to trashbin. Deleting instead.");
			if (!changelog.delete()) {
				replicator.getLog().error(
						"Could not delete " + changelog.getPath());
			}
		}
	}

	/**
	 * Returns an empty array when the directory does not exist or is not a directory.
	 */
	public File[] getZipFiles(String localChannel, String direction) {
		final File zipFileDir = new File(Replicator.getBaseDirectory() + "replication" + "/"
				+ localChannel + "/" + direction);

		File[] zipFiles = new File[0];

		if (zipFileDir.exists() && zipFileDir.isDirectory()) {
			zipFiles = zipFileDir.listFiles(new FilenameFilter() {
				public boolean accept(File file, String fileName) {
					return fileName.endsWith(".zip");
				}
			});
		}

		return zipFiles;
	}
}
