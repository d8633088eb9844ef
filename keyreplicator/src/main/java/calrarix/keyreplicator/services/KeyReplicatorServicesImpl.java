package calrarix.keyreplicator.services;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jws.WebService;

import calrarix.keyreplicator.core.ChangelogProcessor;
import calrarix.keyreplicator.core.Constants;
import calrarix.keyreplicator.core.Replicator;
import calrarix.keyreplicator.core.TransactionManager;
import calrarix.keyreplicator.services.domainmodel.Channel;
import calrarix.keyreplicator.services.domainmodel.Database;
import calrarix.keyreplicator.services.domainmodel.Schedule;
import calrarix.keyreplicator.services.domainmodel.Server;
import calrarix.keyreplicator.services.domainmodel.ServerStatus;
import calrarix.keyreplicator.services.domainmodel.Table;
import calrarix.keyreplicator.services.domainmodel.WorkerStatus;
import calrarix.keyreplicator.util.Util;
import calrarix.keyreplicator.workers.ApplyWorker;
import calrarix.keyreplicator.workers.ChangelogDownloadWorker;
import calrarix.keyreplicator.workers.ChangelogSendReceiveWorker;
import calrarix.keyreplicator.workers.ChangelogSenderWorker;
import calrarix.keyreplicator.workers.DeactivateWorker;
import calrarix.keyreplicator.workers.ReloadMetadataWorker;
import calrarix.keyreplicator.workers.ReplicateWorker;

/**
 * Implements the web service interface to KeyReplicator {@link KeyReplicatorServices}
 *
 */
@WebService(endpointInterface="calrarix.keyreplicator.services.KeyReplicatorServices",	serviceName="KeyReplicatorServices")
public class KeyReplicatorServicesImpl implements KeyReplicatorServices, Constants
{
	private static final String OUTBOUND_TRANSFORMER = "calrarix.keyreplicator.transformations.ColumnFilteringTransformator";
		
	private static final long startupTimestamp = System.currentTimeMillis();
	
	public boolean setActive(String channelName, boolean active, boolean clearErrors) throws Exception
	{
		boolean res = true;
		Replicator rep = null;
		try
		{
			rep = Replicator.getInstance(channelName);
			if (rep != null)
			{
				rep.getLog().debug("KeyReplicatorServicesImpl.setActive(" + channelName + "," + active + ")");
				
				// Reload the metadata before activating the work queue
				if (active)
				{
					rep.reloadMetadata(true);
					rep.setWorkQueueActive(active);
				}
				else
				{
					rep.getWorkQueue().clear();
					rep.getWorkQueue().add(new DeactivateWorker(channelName));
				}
			}
			else
			{
				Replicator.getServerLog().error("setActive: Invalid channel: " + channelName);
				res = false;
			}
		}
		catch (Exception ex)
		{
			if (rep != null)
			{
				rep.getLog().warning("Could not activate or deactivate channel " + channelName + ":" + ex.toString()); 
			}
			res = false;
		}
		
		return res;
	}	

	public void shutdown(boolean force) throws Exception
	{
		if (force)
		{
			Runtime.getRuntime().halt(0);
		}
		else
		{
			Replicator.notifyShutdown();
			
			while (true)
			{
				int workItems = 0;
				Iterator<Replicator> repItr = Replicator.getReplicators().iterator();
				while (workItems == 0 && repItr.hasNext())
				{
					Replicator replicator = repItr.next();
					if (replicator.isWorkQueueActive())
					{
						workItems += replicator.getWorkQueue().size();
					}
				}
				
				if (workItems == 0)
				{
					Replicator.getServerLog().info("The KeyReplicator server was requested to shut down. Terminating process.");
					Runtime.getRuntime().halt(0);
				}
				
				Thread.sleep(2000);
			}
		}
	}	
	
	public boolean initiateSend(String channelName) throws Exception
	{
		boolean res = true;
		Replicator rep = null;
		try
		{
			rep = Replicator.getInstance(channelName);
			if (rep != null)
			{
				Channel channel = rep.getChannelConfiguration().load();
				rep.getLog().debug("KeyReplicatorServicesImpl.initiateSend(" + channelName + ")");
	            Channel targetChannel = channel.getTarget();
	            if (targetChannel != null && Util.convert(targetChannel.getName(), null) != null)
	            {
	            	rep.getWorkQueue().add(new ChangelogSenderWorker(channelName, false));
	            }
	            else
	            {
	            	Replicator.getServerLog().error("initiateSend: Target channel not defined for: " + channelName);
	            	res = false;
	            }
			}
			else
			{
				Replicator.getServerLog().error("initiateSend: Invalid channel name: " + channelName);
				res = false;
			}
		}
		catch (Exception ex)
		{
			if (rep != null)
			{
				rep.getLog().error("initiateSend failed", ex);
			}
			res = false;
		}
		
		return res;
	}	
    
	public boolean initiateApply(String channelName) throws Exception
	{
		boolean res = true;
		Replicator rep = null;
		try
		{
			rep = Replicator.getInstance(channelName);
			if (rep != null)
			{
				rep.getLog().debug("KeyReplicatorServicesImpl.initiateApply(" + channelName + ")");
				rep.getWorkQueue().add(new ApplyWorker(channelName));				
			}
			else
			{
				Replicator.getServerLog().error("initiateApply: Invalid channel name: " + channelName);
				res = false;
			}
		}
		catch (Exception ex)
		{
			if (rep != null)
			{
				rep.getLog().error("initiateApply failed", ex);
			}
			res = false;
		}
		
		return res;
	}

	public boolean createChangelogs(String channelName, String correlationID) throws Exception
	{
		boolean res = true;
		Replicator rep = null;
		try
		{
			rep = Replicator.getInstance(channelName);
			if (rep != null)
			{
				rep.getLog().info("KeyReplicatorServicesImpl.createChangelogs(" + channelName + ")");
				rep.getChannelConfiguration().load();
				// Create a replicate worker to populate the outbound changelog folder
				rep.getWorkQueue().add(new ReplicateWorker(channelName, correlationID));
			}
			else
			{
				Replicator.getServerLog().error("createChangelogs: Invalid channel name: " + channelName);				
				res = false;
			}
		}
		catch (Exception ex)
		{
			if (rep != null)
			{
				rep.getLog().error("createChangelogs failed", ex);
			}
			res = false;
		}
		
		return res;
	}
	
	/**
	 * Sends downstream, receives upstream and applies locally
	 * @see KeyReplicatorServices#initiateSendReceive(String, boolean)
	 * @see #initiateSend(String)
	 * @see #initiateApply(String)
	 * @see #createChangelogs(String, String)
	 * @see #downloadChangelog(String, String)
	 */
	public boolean initiateSendReceive(String channelName, boolean updateChangelogs) throws Exception
	{
		boolean res = true;
		Replicator rep = null;
		try
		{
			rep = Replicator.getInstance(channelName);
			if (rep != null)
			{
				rep.getLog().debug("KeyReplicatorServicesImpl.initiateSendReceive(" + channelName + ")");
				
	            rep.setWorkQueueActive(true);
	            
	            // Reload the channel configuration
	            Channel channel = rep.getChannelConfiguration().load();
	            Channel targetChannel = channel.getTarget();
	            
	            if (targetChannel != null && Util.convert(targetChannel.getName(), null) != null)
	            {
		            // Add to end of queue
		            rep.getWorkQueue().add(new ChangelogSendReceiveWorker(channelName, updateChangelogs));
	            }
	            else
	            {
	            	rep.getLog().error("initiateSendReceive: Target channel not defined for: " + channelName);
	            	res = false;
	            }
			}
			else
			{
				Replicator.getServerLog().error("initiateSendReceive: Invalid channel name: " + channelName);
				res = false;
			}
		}
		catch (Exception ex)
		{
			if (rep != null)
			{				
				rep.getLog().error("initiateSendReceive failed", ex);
			}
			res = false;
		}
		
		
		return res;
	}
	
	@Override
	public String[] getOutboundChangelogs(String channel) throws Exception
	{
		String[] res = new String[0];
		File[] clogs = ChangelogProcessor.getZippedChangeLogFiles(channel, "outbound");
		if (clogs != null && clogs.length > 0)
		{
			res = new String[clogs.length];
			for (int i = 0; i < clogs.length; i++)
			{
				File clog = clogs[i];
				res[i] = clog.getName();
			}
		}
		
		return res;
	}
	
	@Override
	public void downloadChangelog(String channel, String filename) throws Exception
	{
		Replicator rep = Replicator.getInstance(channel);
		try
		{
			if (rep != null)
			{
				rep.getLog().debug("KeyReplicatorServicesImpl.downloadChangelog(" + channel + ", " + filename + ")");
				// Queue the download on the work queue
				rep.getWorkQueue().add(new ChangelogDownloadWorker(channel, filename));				
			}
			else
			{
				throw new Exception("Could not find replicator for channel " + channel);
			}
		}
		catch (Exception ex)
		{
			if (rep != null)
			{
				rep.getLog().error("downloadChangelog failed", ex);
			}
			else
			{
				Replicator.getServerLog().error("downloadChangelog failed", ex);
			}
			throw ex;
		}
	}
	
	@Override
	public void downloadCompleted(String channel, String filename) throws Exception
	{
		Replicator rep = Replicator.getInstance(channel);
		try
		{
			if (rep != null)
			{
				// The changelog was downloaded successfully, we can safely delete it.
				rep.getLog().debug("KeyReplicatorServicesImpl.downloadComplete(" + channel + ", " + filename + ")");
				
				// Only plain file names inside the outbound folder may be deleted
				if (filename != null && !new File(filename).getName().equals(filename))
				{
					throw new Exception("Invalid changelog file name: " + filename);
				}
								
				File file = new File(Replicator.getBaseDirectory() + "replication/" + channel + "/outbound/" + filename);
				if (file.exists())
				{
					if (!file.delete()) throw new Exception("Delete failed");
				}
				else
				{
					rep.getLog().info("downloadCompleted ignored, file does not exist: " + file.getAbsolutePath());
				}				
			}
			else
			{
				throw new Exception("Could not find replicator for channel " + channel);
			}
		}
		catch (Exception ex)
		{
			if (rep != null)
			{
				rep.getLog().error("downloadComplete failed : " + ex.toString());
			}
			else
			{
				Replicator.getServerLog().error("downloadCompleted failed", ex);
			}
			throw ex;
		}
	}
	
	@Override
	public void saveChannel(Channel channel) throws Exception
	{
		// Load the server configuration
		Server server = Replicator.getServerConfiguration().load();
		
		if (server == null)
		{
			throw new Exception("Invalid server configuration");
		}
		
		Channel existing = null;
		if (channel.isNew())
		{
			// Set the defaults for new channels
			
			if (channel.getLogLevel() == null || channel.getLogLevel().length() == 0)
			{
				channel.setLogLevel("INFO"); 
			}
			
			if (channel.getDescription() == null || channel.getDescription().length() == 0)
			{
				channel.setDescription("New channel");
			}
			channel.setActive(false);
			channel.setScheduleApply(new Schedule());
			channel.setScheduleReplicate(new Schedule());
			channel.setScheduleSend(new Schedule());
			channel.setScheduleBackupBaselines(new Schedule());
			
			// Create a new one for this server
			boolean isHostNew = (channel.getHost() != null && channel.getHost().isNew());
			Server hostCopy = new Server();
			hostCopy.setHostAddress(server.getHostAddress());
			hostCopy.setPort(server.getPort());
			channel.setHost(hostCopy);

			// Initialize a database for this channel
			if (channel.getDb() == null)
			{
				Database db = new Database();
				db.setOwningChannel(channel.getName());
				channel.setDatabase(db);
				db.setFailfast(true);
				db.setVerifyDDL(true);                
				db.setVerifyDDLLenient(true);
				db.setAllowCycles(false);
			}
			
			// Create the replicator for this channel
			Replicator channelInstance = new Replicator(channel.getName());
			
			// Write this channel's configuration file
			channelInstance.getChannelConfiguration().save(channel);

			// Note: A channel whose host is new is not added to the server configuration
			if (!isHostNew)
			{
				try
				{
					// This channel is new, so load server channels list and add it
					server = Replicator.getServerConfiguration().loadForUpdate();
					server.getChannels().add(channel);
					
					// Save the server configuration
					Replicator.getServerConfiguration().save(server);
				}
				finally
				{
					Replicator.getServerConfiguration().done();
				}
				
				// Update the new Replicator (reload the configuration, start its work queue and scheduler)
				channelInstance.reinitialize(channel.getName());
				channelInstance.startWorker();
				channelInstance.restartScheduler();

                // Add a worker status list item for this creation process
                WorkerStatus status = new WorkerStatus(channel.getName(), "Created new channel");
                status.setCompletedSuccessfully();
                channelInstance.getStatusHistory().getQueue().add(status);
                channelInstance.getStatusHistory().flush();
	        }
		}
		else
		{			
			// Update the configuration for the replicator handling this channel
			Replicator rep = Replicator.getInstance(channel.getName());
			
			if (rep == null)
			{
				throw new Exception("Could not find replicator for channel " + channel.getName());
			}
			
			try
			{
				// Load and lock until done
				existing = rep.getChannelConfiguration().loadForUpdate();
				if (existing == null)
				{
					throw new Exception("Could not load configuration for channel " + channel.getName());
				}
				
				Channel target = channel.getTarget();
				if (target != null && target.getHost() != null)
				{
					target.getHost().setServiceUrl("http://" + target.getHost().getHostAddress() + 
							":" + target.getHost().getPort());
				}		
				
				// Save the new configuration
				rep.getChannelConfiguration().save(channel);
			}
			finally
			{
				// Release the lock on the replicator's channel configuration
				rep.getChannelConfiguration().done();
			}
			
			rep.restartScheduler();
			
			// Update the metadata
			reloadMetadata(rep);
		}
	}
	
	@Override
	public void saveServer(Server server) throws Exception
	{
		// Store the service URL
		server.setServiceUrl("http://" + server.getHostAddress() + 
							":" + server.getPort());
		
		Replicator.getServerConfiguration().save(server);		
	}

	@Override
	public void saveDatabase(Database database) throws Exception
	{
		Replicator rep = Replicator.getInstance(database.getOwningChannel());		
		
		try
		{
			// Load and lock until done
			Channel chan = rep.getChannelConfiguration().loadForUpdate();
			if (chan == null)
			{
				throw new Exception("Could not load database configuration for channel " + database.getOwningChannel());
			}

			// Update database tables from what is in memory
	    	List<Table> tables = chan.getDb().getTables();
			Map<String, Table> tablesByName = new HashMap<String, Table>();
			for (Table table : tables)
			{
				tablesByName.put(table.getTableName().toLowerCase(), table);
			}
			
	        List<Table> selectedTables = database.getTables();
	        ArrayList<Table> tableList = new ArrayList<Table>();
	        for (Table selectedTable : selectedTables)
	        {
	            // If the table already in the list
	            Table existing = tablesByName.get(selectedTable.getTableName().toLowerCase());
	            if (existing != null)
	            {
	            	// Copy existing table
	            	tableList.add(existing);
	            }
	            else
	            {
	            	Table table = new Table();
	            	table.setTableName(selectedTable.getTableName());
	            	tableList.add(table);
		            // Populate table defaults
	            	table.setConflictResolutionType("fail");
	            	table.setEmptyBaseline(false);
	            	table.setCheckDeletes(true);
	            	table.setCheckDeletesSkipRows(false);
	            }
	        }
	        
	        // Reset the table list in the database
	        database.getTables().clear();
	        database.getTables().addAll(tableList);
	        
	        chan.setDatabase(database);
	        
			// Save the updated configuration
			rep.getChannelConfiguration().save(chan);
		}
		finally
		{			
			// Release the lock on the replicator's channel configuration
			rep.getChannelConfiguration().done();
		}    	

		reloadMetadata(rep);
	}
	
	@Override
	public void saveTable(Table table) throws Exception
	{		
		Replicator rep = Replicator.getInstance(table.getOwningChannel());
		saveTable(rep, table, true);
	}
	
	private void saveTable(Replicator rep, Table table, boolean reloadMetadata) throws Exception
	{
		try
		{
			// Load and lock until done
			Channel channel = rep.getChannelConfiguration().loadForUpdate();
			if (channel == null)
			{
				throw new Exception("Could not load table configurations for channel " + table.getOwningChannel());
			}

			// Update database tables from what is in memory
	    	List<Table> tables = channel.getDb().getTables();
			Map<String, Table> tablesByName = new LinkedHashMap<String, Table>();
			for (Table tableObj : tables)
			{
				tablesByName.put(tableObj.getTableName().toLowerCase(), tableObj);
			}
			String tableName = table.getTableName().toLowerCase();
			
			// If we have included columns, add the column filtering transformer
			if (table.getIncludedColumns() != null && table.getIncludedColumns().length() > 0)
			{
				if (channel.getTransformers() == null)
				{
					channel.setTransformers(new ArrayList<String>());
				}
				if (!channel.getTransformers().contains(OUTBOUND_TRANSFORMER))
				{
					channel.getTransformers().add(OUTBOUND_TRANSFORMER);
				}
			}
			
			// If the table has an alias, add the column filtering transformer
			if (table.getAlias() != null && table.getAlias().length() > 0)
			{
				if (channel.getTransformers() == null)
				{
					channel.setTransformers(new ArrayList<String>());
				}
				if (!channel.getTransformers().contains(OUTBOUND_TRANSFORMER))
				{
					channel.getTransformers().add(OUTBOUND_TRANSFORMER);
				}
			}
			
			// This will update in case the base table already exists or insert in case it didn't (map preserves order)
			tablesByName.put(tableName, table);
						
	        // Reset the table (in memory)
	        channel.getDb().getTables().clear();
	        channel.getDb().getTables().addAll(tablesByName.values());
	        // Save the updated table
	        rep.getChannelConfiguration().save(channel);
		}
		finally
		{
			// Release the lock on the replicator's channel configuration
			rep.getChannelConfiguration().done();
		}
		
		// Update the metadata
		if (reloadMetadata)
		{
			reloadMetadata(rep);
		}
	}
	
	private void reloadMetadata(Replicator rep) throws Exception
	{
		if (rep.isWorkQueueActive())
		{
			// Add to end of queue
			rep.getWorkQueue().add(new ReloadMetadataWorker(rep.getChannelName()));			
		}
		else
		{
			// The work queue is inactive, so run the worker directly
			new ReloadMetadataWorker(rep.getChannelName()).execute();
		}
	}
	
	@Override
	public Server getServerConfiguration() throws Exception
	{
		// Get the server configuration file
		Server host = Replicator.getServerConfiguration().load();
		if (host != null)
		{
			// Store the service URL
			host.setServiceUrl("http://" + host.getHostAddress() + 
								":" + host.getPort() + 
								"/services/KeyReplicatorServices");
			
			// Get all loaded replicator objects, which hold full channel information
			Collection<Replicator> replicators = Replicator.getReplicators(); 
			host.getChannels().clear();
			
			// Load the channels
			for (Replicator replicator : replicators)			
			{
				Channel channel = replicator.getChannelConfiguration().load();
				host.getChannels().add(channel);
				// Determine if we have errors in this channel transaction log
				channel.setHasErrors(
						new TransactionManager(replicator.getChannelName())
						.hasErrors());
				// Load the worker statuses
	            channel.setWorkerStatus(
	                getStatusHistoryList(channel.getName()));
	            ArrayList<String> allTables = replicator.getMetadataReader().getAllTables();
	            Database db = channel.getDb();
	            if (db != null)
	            {
	            	db.setOwningChannel(channel.getName());
	            	db.setAvailableTables(new ArrayList<Table>());
		            // Set the owning channel on each table
		            List<Table> tables = db.getTables();
		            for (Table table : tables)
		            {
		            	table.setOwningChannel(channel.getName());
		            }		            
		            
		            for (String tableName : allTables)
		            {
		            	db.getAvailableTables().add(new Table(tableName));	            	
		            }
	            }
			}
			
			// Sort the channels by name
			Collections.sort(host.getChannels(), new Comparator<Channel>()
            {
                @Override
                public int compare(Channel channel1, Channel channel2)
                {
                    return channel1.getName().compareTo(channel2.getName());
                }
            });
			
		}
		else
		{
			throw new Exception("Invalid server configuration");
		}
		
		return host;
	}

	/**
	 * Builds and returns the current server status
	 * @see {@link KeyReplicatorServices#getServerStatus()}
	 */
	public ServerStatus getServerStatus() throws Exception
	{
		ServerStatus status = new ServerStatus();
		status.setVersionString("1.0.51");
		status.setStartedTimestamp(startupTimestamp);
		return status;
	}

	@Override
	public ArrayList<WorkerStatus> getStatusHistoryList(String channel) throws Exception
	{
		Replicator rep = Replicator.getInstance(channel);
		if (rep == null)
		{
			Replicator.getServerLog().error("getStatusHistoryList: Invalid channel name");
			throw new Exception("Replicator for channel " + channel + " could not be found");
		}
		
		ArrayList<WorkerStatus> historyList = rep.getStatusHistoryList();
		ArrayList<WorkerStatus> copy = new ArrayList<WorkerStatus>();
		for (WorkerStatus workerStatus : historyList)
		{
			copy.add((WorkerStatus)deepCopy(workerStatus));
		}
		
		return copy;
	}
	
    /**
     * Creates a deep copy through serialization
     * @param input The object to copy
     * @return A copy of the object
     */
    private Object deepCopy(Object input) throws Exception
    {
        Object obj = null;
        
        if (input != null)
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);
            
            out.writeObject(input);
            out.flush();
            out.close();
            
            ObjectInputStream in = new ObjectInputStream(
                new ByteArrayInputStream(bos.toByteArray()));
            obj = in.readObject();        
        }
        
        return obj;
    }
    
    /**
     * Creates a deep copy of the channel through serialization
     * @param input The object to copy
     * @return A copy of the object
     */
    public Channel deepCopy(Channel input) throws Exception
    {
        Channel obj = null;
        
        if (input != null)
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);
            
            out.writeObject(input);
            out.flush();
            out.close();
            
            ObjectInputStream in = new ObjectInputStream(
                new ByteArrayInputStream(bos.toByteArray()));
            obj = (Channel)in.readObject();        
        }
        
        return obj;
    }

	@Override
	public Integer pollWorkerStatus(String channel, String correlationID) throws Exception
	{
		Replicator rep = Replicator.getInstance(channel);
		if (rep == null)
		{
			Replicator.getServerLog().error("setWorkerStatus: Invalid channel name");
			throw new Exception("Replicator for channel " + channel + " could not be found");
		}
		
		Integer res = rep.getWorkerStatus().get(correlationID);
		if (res != null)
		{
			// Remove the item from the in-memory map because the caller is now aware of its status
			rep.getWorkerStatus().remove(correlationID);
		}
		
		return res;
	}
}
