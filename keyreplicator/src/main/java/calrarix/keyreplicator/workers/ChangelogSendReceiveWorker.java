/*
 * Runs one full exchange with the target channel as a chain of steps. Each step is gated by a
 * channel flag converted with true as the default and is skipped once the status has failed. It
 * can ask the target to create changelogs and poll for up to an hour. It then downloads each
 * outbound archive with ChangelogDownloadWorker and applies inbound changelogs with ApplyWorker.
 * Next it can create local changelogs with ReplicateWorker, upload them with ChangelogSenderWorker
 * and finally ask the target to apply. Nested workers run synchronously on this thread, and the
 * status history is flushed after most steps.
 */
package calrarix.keyreplicator.workers;

import calrarix.keyreplicator.core.Constants;
import calrarix.keyreplicator.core.Replicator;
import calrarix.keyreplicator.services.KeyReplicatorServices;
import calrarix.keyreplicator.services.domainmodel.Channel;
import calrarix.keyreplicator.util.Util;

public class ChangelogSendReceiveWorker extends AbstractWorker implements
		Constants {
	private Replicator instance;

	private String localChannel;

	private boolean updateChangelogs;

	public ChangelogSendReceiveWorker(String localChannel,
			boolean updateChangelogs) {
		super(localChannel, "Send and receive changelogs");
		this.localChannel = localChannel;
		this.instance = Replicator.getInstance(localChannel);
		this.updateChangelogs = updateChangelogs;
	}

	public void execute() throws Exception {
		try {
			getStatus().setRunning();

			instance.getStatusHistory().flush();

			Channel channel = this.instance.getChannelConfiguration().load();
			Channel target = channel.getTarget();
			if (target == null || target.getHost() == null) {
				throw new Exception("Target is not properly configured");
			}
			String targetChannel = target.getName();
			// The timestamp-based correlation ID ties the later pollWorkerStatus calls to the job
			// that createChangelogs started on the target.
			String correlationID = "changelogs-"
					+ System.currentTimeMillis();
			KeyReplicatorServices client = this.instance
					.getServiceClient();

			if (updateChangelogs && Util.convert(channel.isSendReceiveInitiateReplication(), true)) {
    			getStatus().getEvents().add("Asking target channel to create new changelogs");

    			instance.getStatusHistory().flush();
    
    			if (!client.createChangelogs(targetChannel, correlationID)) {
    				getStatus().setFailed();
    				instance.getStatusHistory().flush();
				}
    			
    			getStatus().getEvents().add("Waiting for notification that the changelogs are done");
    			instance.getStatusHistory().flush();
    			
				// A null status means the target has not finished, so the loop sleeps 5 s and
				// counts down from 3600 s, allowing at most 720 null polls before timing out.
				// Failed or succeeded ends the loop, and any other value polls again without
				// sleeping.
				int waitSecs = 60 * 60; 
				while (true) {
					Integer status = client.pollWorkerStatus(targetChannel, correlationID);
					if (status == null) {
						Thread.sleep(5000);
	    				waitSecs -= 5;
						if (waitSecs <= 0) {
			    			getStatus().setException("Timed out waiting for notification");
		    				instance.getStatusHistory().flush();
		    				break;
		    			}
					} else {
						if (status.intValue() == KeyReplicatorServices.WORKER_STATUS_FAILED) {
			    			getStatus().setException("Target channel could not create changelogs.");
		    				instance.getStatusHistory().flush();
		    				break;
						} else if (status.intValue() == KeyReplicatorServices.WORKER_STATUS_SUCCEEDED) {
							break;
						}
			    	}
				}
			}
			
			if (!getStatus().hasFailed()) {
				// Start downloading outbound changelogs from the target
	
				getStatus().getEvents().add("Downloading changelogs from target channel");
				instance.getStatusHistory().flush();
				
				// Archives are downloaded one after another. ChangelogDownloadWorker rethrows its
				// failures, so one failed download reaches the outer catch and ends the whole job.
				String zips[] = client.getOutboundChangelogs(targetChannel);
				if (zips != null) {
					for (String zip : zips) {
						ChangelogDownloadWorker worker;
						getStatus().getEvents().add("Downloading " + zip);
						instance.getStatusHistory().flush();
						worker = new ChangelogDownloadWorker(localChannel,
									zip);
						worker.execute();
						
						if (worker.getStatus().hasFailed()) {
							getStatus().setFailed();
						}
					}
				}
			}

			// Apply the changes to the local database
			if (!getStatus().hasFailed()) {

				getStatus().getEvents().add("Applying changes to local database");
				
				// ApplyWorker does not rethrow failures inside its transaction, so its status is
				// checked instead of relying on an exception.
				ApplyWorker apply = new ApplyWorker(
						localChannel);
				apply.execute();
				if (apply.getStatus().hasFailed()) {
					getStatus().setFailed();
				}
			}

			// Generate outbound changes
			if (!getStatus().hasFailed() && updateChangelogs && Util.convert(channel.isSendReceiveReplicate(), true)) {

				getStatus().getEvents().add("Creating new changelogs");
				instance.getStatusHistory().flush();

				ReplicateWorker replicateWorker = new ReplicateWorker(localChannel, null);
				replicateWorker.execute();
				if (replicateWorker.getStatus().hasFailed()) {
					getStatus().setFailed();
				}
			}

			if (!getStatus().hasFailed() && Util.convert(channel.isSendReceiveInitiateDownload(), true)) {
				getStatus().getEvents().add("Uploading files");
				instance.getStatusHistory().flush();
				// Passing false makes the sender both compress and upload.
				ChangelogSenderWorker worker = new ChangelogSenderWorker(localChannel, false);
				worker.execute();
				if (worker.getStatus().hasFailed()) {
					getStatus().setFailed();
    				instance.getStatusHistory().flush();		
				}
			}

			if (!getStatus().hasFailed() && Util.convert(channel.isSendReceiveInitiateApply(), true)) {
				getStatus().getEvents().add("Initiating apply on the target channel");
				instance.getStatusHistory().flush();

				// The status is marked completed here once the target accepts the apply request.
				if (!client.initiateApply(targetChannel)) {
					getStatus().setFailed();
				}

				else
					getStatus().setCompletedSuccessfully();
			} else if (!getStatus().hasFailed()) {
				getStatus().setCompletedSuccessfully();
			}

		} catch (Exception ex) {
			// Exceptions are only stored in the status, so execute() never throws, and the finally
			// block flushes the final state.
			getStatus().setException(ex.toString());
		} finally {
			instance.getStatusHistory().flush();
		}
	}

}
