/*
 * Makes a timestamped zip backup of a channel's baseline files while keeping only a bounded number
 * of earlier backups. execute() reads the generation limit from the channel configuration and
 * deletes old backup zips until there is room. It then compresses every .baseline file, without
 * encryption, into backupDir/yyyyMMddHHmmss.zip. Exceptions are stored in the status and not
 * rethrown.
 */
package calrarix.keyreplicator.workers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import calrarix.keyreplicator.core.Replicator;
import calrarix.keyreplicator.services.domainmodel.Channel;
import calrarix.keyreplicator.util.Compressor;
import calrarix.keyreplicator.util.Util;

public class BackupWorker extends AbstractWorker {

	private Replicator replicator;

	private Channel channelConfig;

	private String localChannel;

	private static final int BACKUP_GENERATIONS_DEFAULT = 7;

	public BackupWorker(String localChannel) {
		super(localChannel, "Baseline backup");
		this.localChannel = localChannel;
		this.replicator = Replicator.getInstance(localChannel);
	}

	public void execute() throws Exception {
		try {
			
			getStatus().setRunning();
			
			this.replicator.getLog().info("Starting baseline backup");

			this.channelConfig = replicator.getChannelConfiguration().load();

			// A null, zero or negative setting keeps the default of 7 generations.
			int threshold = BACKUP_GENERATIONS_DEFAULT;
			if (channelConfig.getBackupGenerations() != null
					&& channelConfig.getBackupGenerations() > 0) {
				threshold = channelConfig.getBackupGenerations();
			}

			String backupDirName = replicator.getBackupDir();

			File backupDir = new File(backupDirName);
			backupDir.mkdirs();

			File[] backups = getBackupFiles();
			// Deletes the first entry of each fresh listing until fewer than threshold zips
			// remain, leaving room for the new one. With threshold 7 and 9 existing zips, three
			// are removed, and the new zip makes seven. A failed delete breaks out of the loop,
			// because the listing would otherwise never shrink.
			while (backups != null && backups.length >= threshold) {

				this.replicator.getLog().debug("Removing old backup file: "
						+ backups[0].getName());

				if (backups[0].delete() == false) {
					replicator.getLog().error(
							"Unable to remove old backup file: "
									+ backups[0].getAbsolutePath());
					break;
				}
				backups = getBackupFiles();

			}

			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			String zipName = backupDirName + "/"
					+ sdf.format(new Date(System.currentTimeMillis())) + ".zip";
			File[] baselineFiles = getBaselineFiles();
			// With no baseline files, no zip is written, yet the job still reports success.
			if (baselineFiles != null && baselineFiles.length > 0) {
				replicator.getLog().debug("Compressing baseline files to backup file " + zipName);
				new Compressor().compressNoEncryption(zipName, baselineFiles);
				replicator.getLog().debug("Done compressing");
			}
			this.replicator.getLog().info("Completed baseline backup");
			getStatus().setCompletedSuccessfully();
		} catch (Exception ex) {
			getStatus().setException(ex.toString());
		}
	}

	public File[] getBackupFiles() {
		return Util.getChannelDirectoryFiles(localChannel, "backup", ".zip");
	}

	public File[] getBaselineFiles() {
		return Util.getChannelDirectoryFiles(localChannel, "baseline", ".baseline");
	}
}
