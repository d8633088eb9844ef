/*
 * Applies all inbound changelogs of a channel to the local database in one transaction, then
 * reports the counts and notifies subscribers. execute() first counts the inbound changelog files
 * and, when there are none, only marks success. Otherwise it initializes a TransactionManager and
 * runs ChangelogProcessor over the inbound files with an SQLChangelogExecutor. It commits only
 * when the executor reports success and rolls back on any failure. After a commit, each
 * notification subscriber receives an apply-complete GET request.
 */
package calrarix.keyreplicator.workers;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import calrarix.keyreplicator.core.ChangelogProcessor;
import calrarix.keyreplicator.core.Constants;
import calrarix.keyreplicator.core.Replicator;
import calrarix.keyreplicator.core.TransactionManager;
import calrarix.keyreplicator.executors.SQLChangelogExecutor;
import calrarix.keyreplicator.util.UrlRequestHelper;

public class ApplyWorker extends AbstractWorker implements Constants {
	private String localChannel;

	private Replicator replicator;

	public ApplyWorker(String localChannel) {
		super(localChannel, "Apply received changelogs");
		this.localChannel = localChannel;
		replicator = Replicator.getInstance(localChannel);
	}

	public void execute() throws Exception {
		TransactionManager txManager = null;
		try {
			getStatus().setRunning();
			txManager = new TransactionManager(localChannel);
			int changelogCount = ChangelogProcessor.getChangeLogFiles(localChannel,
					"inbound").length;
			if (changelogCount > 0) {

				// The transaction manager is initialized only when there is at least one
				// changelog, so an empty inbound directory goes straight to the else branch.
				txManager.initialize(true);

				SQLChangelogExecutor sqlChangelogExecutor = new SQLChangelogExecutor(
						localChannel, txManager);
				try {
					long start = System.currentTimeMillis();
					sqlChangelogExecutor.startTransaction();
					new ChangelogProcessor(localChannel).processChangelogs(
							"inbound", sqlChangelogExecutor);
					// A failure that the executor only records is turned into an exception here,
					// so the catch below rolls back instead of reaching the commit.
					if (!sqlChangelogExecutor.wasSuccessfull()) {
						throw new Exception("Apply: Changelog executor failed");
					}
					
					sqlChangelogExecutor.commitTransaction();

					txManager.clearAction();

					long end = System.currentTimeMillis();
					String statMessage = "No rows were affected";
					if (sqlChangelogExecutor.getRowsAffected() > 0) {
						statMessage = sqlChangelogExecutor.getInsertCount()
								+ " inserts, "
								+ sqlChangelogExecutor.getUpdateCount()
								+ " updates and "
								+ sqlChangelogExecutor.getDeleteCount()
								+ " deletes. "
								+ sqlChangelogExecutor.getKeepExistingCount()
								+ " duplicates were ignored.";
						getStatus().setRowsProcessed(
								sqlChangelogExecutor.getRowsAffected());
					}
					// Elapsed time uses integer division, so a run of 1999 ms is reported as 1
					// second and one of 999 ms as 0 seconds.
					String status = "Applied " + changelogCount
							+ " changelogs in " + (end - start) / 1000
							+ " seconds. " + statMessage;
					
					getStatus().getEvents().add(status);					
					replicator.getLog().info(status);
					notifySubscribers();

					getStatus().setCompletedSuccessfully();

				} catch (Exception ex) {
					try {
						getStatus().setException(ex.toString());
						replicator.getLog().error("ApplyWorker failed: " + ex.toString());
						sqlChangelogExecutor.rollbackTransaction();
					} catch (Exception ex2) {
						getStatus().setException(ex2.toString());
						replicator.getLog().error(
								"Could not roll back transaction", ex2);
					}
				}
			} else {
				replicator.getLog()
						.debug(
								"Nothing to do; no inbound changelog files were found.");
				getStatus().setCompletedSuccessfully();
			}
		} catch (Exception ex) {
			getStatus().setException(ex.toString());
			throw ex;
		} finally {
			txManager = null;
		}
	}

	/**
	 * An unreachable subscriber is logged and skipped so the rest are still notified. The channel
	 * name is URL-encoded as UTF-8 for the recipientchannel query value.
	 */
	private void notifySubscribers() {
		Set<String> subs = replicator.getNotificationSubscribers();
		for (String subscriberURL : subs) {
			String request = subscriberURL
					+ "/notifications?method=apply-complete&recipientchannel="
					+ URLEncoder.encode(localChannel, StandardCharsets.UTF_8);
			try {
				UrlRequestHelper.get(request);
			} catch (Exception ex) {
				replicator
						.getLog()
						.error(
								"Could not notify subcriber that the 'apply' process is completed: "
										+ request);
			}
		}
	}

}
