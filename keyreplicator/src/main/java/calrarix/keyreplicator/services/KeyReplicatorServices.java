package calrarix.keyreplicator.services;

import java.util.ArrayList;

import javax.jws.WebService;

import calrarix.keyreplicator.services.domainmodel.Channel;
import calrarix.keyreplicator.services.domainmodel.Database;
import calrarix.keyreplicator.services.domainmodel.Server;
import calrarix.keyreplicator.services.domainmodel.ServerStatus;
import calrarix.keyreplicator.services.domainmodel.Table;
import calrarix.keyreplicator.services.domainmodel.WorkerStatus;

/**
 * This is the service interface for KeyReplicator
 * All the main calls to the replicator are made through this service.
 *
 */
@WebService
public interface KeyReplicatorServices 
{
	public static final int WORKER_STATUS_UNKNOWN = 0;
	public static final int WORKER_STATUS_SUCCEEDED = 1;
	public static final int WORKER_STATUS_FAILED = 2;
	
	/**
	 * Enables or disables automation and purges queued work
	 * @param channelName The channel to enable or disable
	 * @param active If true enables automation and work processing, otherwise disallows work processing and purges queued work
	 * @param clearErrors Currently not used
	 * @return true if the request was accepted, false otherwise
	 * @see {@link #shutdown(boolean)}
	 * @see {@link #getServerStatus()}
	 */
	boolean setActive(String channelName, boolean active, boolean clearErrors) throws Exception;
	
	/**
	 * Kills the KeyReplicator JVM
	 * @param force If false then KeyReplicator waits until all channels report that they are not working
	 * @see {@link #setActive(String, boolean, boolean)}
	 */
	void shutdown(boolean force) throws Exception;
	
	/**
	 * Applies all changelogs in the inbound folder of this replicator (does not call the downstream server)
	 * @see {@link #initiateSendReceive(String, boolean)}
	 * @see {@link #createChangelogs(String, String)}
	 */
	boolean initiateApply(String channelName) throws Exception;
	
	/**
	 * Sends changelogs from the outbound folder to the target
	 * @see {@link #initiateSendReceive(String, boolean)}
	 * @see {@link #createChangelogs(String, String)}
	 */
	boolean initiateSend(String channelName) throws Exception;

	/**
	 * Creates outbound changelogs (does not call the downstream server)
	 * @see {@link #initiateSendReceive(String, boolean)}
	 * @see {@link #downloadChangelog(String, String)}
	 * @return true if the work was queued, false if the channel could not be processed
	 */
	boolean createChangelogs(String channelName, String correlationID) throws Exception;
	
	/**
	 * Polls the status of a work item.
	 * If the status is known it returns it and also drops the status from 
	 * its status list, therefore the status will never be reported again.
	 * If the status is not known then it returns null.
	 * @param channel
	 * @param correlationID
	 * @return null if the status is not known (either the work is currently in progress or it has already been reported previously).
	 * Otherwise it returns one of {@link #WORKER_STATUS_UNKNOWN}, {@link #WORKER_STATUS_SUCCEEDED} or {@link #WORKER_STATUS_FAILED}
	 * @throws Exception
	 */
	Integer pollWorkerStatus(String channel, String correlationID) throws Exception;
	
	/**
	 * Sends downstream, receives upstream and applies locally
	 * @param updateChangelogs Passed on to the send/receive worker
	 * @see {@link #initiateSend(String)}
	 * @see {@link #initiateApply(String)}
	 * @see {@link #createChangelogs(String, String)}
	 * @see {@link #downloadChangelog(String, String)}
	 */
	boolean initiateSendReceive(String channelName, boolean updateChangelogs) throws Exception;

	/**
	 * Returns the array of available outbound changelogs for the channel
	 * @param channel
	 * @see {@link #downloadChangelog(String, String)}
	 */
	String[] getOutboundChangelogs(String channel) throws Exception;
	
	/**
	 * Accepts a request from downstream for an outbound changelog on the outbound folder
	 * @param channel
	 * @param filename The selected changelog
	 * @see {@link #downloadCompleted(String, String)}
	 * @see {@link #getOutboundChangelogs(String)}
	 * @see {@link #createChangelogs(String, String)}
	 */
	void downloadChangelog(String channel, String filename) throws Exception;
	
	/**
	 * Receives confirmation from downstream that it received an outbound changelog successfully. The changelog is deleted.
	 * @param channel
	 * @param filename The selected changelog
	 * @see {@link #downloadChangelog(String, String)}
	 * @see {@link #getOutboundChangelogs(String)}
	 * @see {@link #createChangelogs(String, String)}
	 */
	void downloadCompleted(String channel, String filename) throws Exception;
	
	/**
	 * Saves the channel configuration
	 */
	void saveChannel(Channel channel) throws Exception;
	
	/**
	 * Saves the server configuration
	 */
	void saveServer(Server server) throws Exception;
	
	/**
	 * Saves the database configuration in the channel configuration file
	 */
	void saveDatabase(Database database) throws Exception;
	
	/**
	 * Saves the table configuration in the channel configuration file
	 */
	void saveTable(Table table) throws Exception;
	
	/**
	 * Returns the server configuration
	 */
	Server getServerConfiguration() throws Exception;
	
	/**
	 * Returns the server status
	 * @see {@link #setActive(String, boolean, boolean)}
	 */
	ServerStatus getServerStatus() throws Exception;

	/**
	 * Returns the status history list for this channel
	 * @param channel The channel to return the status list for
	 */
	ArrayList<WorkerStatus> getStatusHistoryList(String channel) throws Exception;
	
	/**
	 * Performs a deep copy so it can be passed through the service API
	 */
	Channel deepCopy(Channel input) throws Exception;        
}
