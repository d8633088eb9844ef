/*
 * Runs the replication framework either as a long-lived server or as a one-shot command-line
 * action, chosen by the first argument to main. In server mode it starts an embedded Jetty server,
 * then creates one Replicator per configured channel and registers it in a static map keyed by
 * channel name. Each of these instances gets a worker thread and a cron4j scheduler. Scheduled
 * jobs and external callers add IWork items to a per-instance queue, and the worker polls that
 * queue about once a second and runs one item at a time while the channel is active. Paths,
 * configuration storage, status history and the database connection all derive from the channel
 * name and the static base directory, so reinitialize must run before startWorker or
 * restartScheduler.
 */
package calrarix.keyreplicator.core;

import it.sauronsoftware.cron4j.Scheduler;

import java.io.File;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListSet;

import calrarix.keyreplicator.executors.LoggingChangelogExecutor;
import calrarix.keyreplicator.executors.StatisticsChangelogExecutor;
import calrarix.keyreplicator.metadata.MetadataReader;
import calrarix.keyreplicator.metadata.TableInfo;
import calrarix.keyreplicator.persistence.ChannelObjectStorage;
import calrarix.keyreplicator.persistence.PersistentBoundedQueue;
import calrarix.keyreplicator.persistence.ServerObjectStorage;
import calrarix.keyreplicator.services.KeyReplicatorServices;
import calrarix.keyreplicator.services.KeyReplicatorServicesServlet;
import calrarix.keyreplicator.services.domainmodel.Channel;
import calrarix.keyreplicator.services.domainmodel.Database;
import calrarix.keyreplicator.services.domainmodel.Schedule;
import calrarix.keyreplicator.services.domainmodel.WorkerStatus;
import calrarix.keyreplicator.servlets.CommandServlet;
import calrarix.keyreplicator.servlets.UploadServlet;
import calrarix.keyreplicator.util.Log;
import calrarix.keyreplicator.util.UploadClient;
import calrarix.keyreplicator.util.Util;
import calrarix.keyreplicator.workers.ApplyWorker;
import calrarix.keyreplicator.workers.BackupWorker;
import calrarix.keyreplicator.workers.ChangelogSendReceiveWorker;
import calrarix.keyreplicator.workers.ChangelogSenderWorker;
import calrarix.keyreplicator.workers.IWork;
import calrarix.keyreplicator.workers.ReplicateWorker;
import calrarix.keyreplicator.workers.TrashbinWorker;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.http.security.Constraint;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.SecurityHandler;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.FilterMapping;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlets.MultiPartFilter;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Main class in the replication framework.
 * 
 * Usage: java calrarix.keyreplicator.core.Replicator [options] [channelname]
 * [tablename]
 * 
 * Options:
 * 
 * --server Start replication server.
 * 
 * --replicate Replicate tables. Updates baseline and change log files.
 * 
 * --send Send change logs to remote destination.
 * 
 * --receive Receive change logs from remote host.
 * 
 * --replicatesendreceive Replicates, sends and receives change logs on demand.
 * 
 * --sendreceive Sends and receives change logs on demand.
 * 
 * --apply Apply all changes found in change logs.
 * 
 * --dump Dump all change logs to standard output.
 * 
 * --dumpbaselines Dump all baselines to text files.
 * 
 * --fixbaselines Remove duplicates from given table. Requires a table name as
 * argument.
 * 
 * --stats Dump change log statistics to standard output.
 */
public class Replicator implements Constants {

    /**
     * ConcurrentHashMap Key= channel name. Value = Replicator instance
     */
    private static ConcurrentHashMap<String, Replicator> replicators = new ConcurrentHashMap<String, Replicator>();

    /**
     * ConcurrentHashMap Key= work type name. Value = State value.
     */
    private ConcurrentHashMap<String, Integer> workerStatus = new ConcurrentHashMap<String, Integer>();

    /**
     * Server configuration.
     */
    private static ServerObjectStorage serverConfig;

    /**
     * Name of the server configuration file, relative to the base directory. main replaces it with
     * the --server argument, adding .config when that suffix is missing. getServerConfiguration
     * reads it only on its first call, because the storage object is cached afterwards.
     */
    private static String serverPropfileName = "keyreplicator.config";

    /**
     * Created on first use by getChannelConfiguration and reused by every later call on this
     * instance.
     */
    private ChannelObjectStorage channelConfig;

    /**
     * Log used in this instance.
     */
    private Log log;

    /**
     * Log used in server.
     */
    private static Log serverLog;

    /**
     * Name of channel in this instance.
     */
    private String localChannel;

    /**
     * Connection shared by this instance. getConnection reopens it when it is null or closed, and
     * closeConnection closes it and sets it back to null.
     */
    private Connection conn = null;

    /**
     * The meta data loaded from the database.
     */
    private HashMap<String, TableInfo> metaDataMap;

    /**
     * Used to read meta data from meta data tables.
     */
    private MetadataReader metadataReader;

    /**
     * The worker queue.
     * 
     * Work is added to the queue externally by the user or internally in
     * response to a schedule.
     * 
     * Work is removed from the queue by the worker thread.
     */
    private ConcurrentLinkedQueue<IWork> workQueue;

    /**
     * Subscribers for server side notifications.
     */
    private ConcurrentSkipListSet<String> notificationSubscribers;

    /**
     * restartScheduler replaces this with a fresh Scheduler on every call, so jobs registered from
     * an earlier configuration go away with the stopped instance.
     */
    private Scheduler scheduler = new Scheduler();

    /**
     * Shared by every instance. main sets it from the server configuration, startEmbeddedWebServer
     * sets it again, and getServerPort reads it.
     */
    private static int serverPort;

    /**
     * Global switch to enable/disable processing.
     */
    private volatile boolean isWorkQueueActive = true;

    /**
     * Bounded, persisted list of WorkerStatus entries, created in reinitialize with a bound of 30
     * and stored under a name that includes the channel.
     */
    private PersistentBoundedQueue<WorkerStatus> statusHistory;

    /**
     * getServiceClient builds this once from the target channel configuration and returns the same
     * object on every later call.
     */
    private KeyReplicatorServices serviceClient = null;

    /**
     * getUploadClient builds this once from the target channel configuration and returns the same
     * object on every later call.
     */
    private UploadClient uploadClient;

    /**
     * Static, so notifyShutdown reaches the worker thread of every channel. Each worker leaves its
     * loop only once its own queue is empty. The field is volatile so the worker threads see the
     * change made on another thread.
     */
    private static volatile boolean isShuttingDown = false;

    /**
     * How many times a connection should be retried if connection fails
     */
    private static final int CONNECTION_RETRIES = 3;

    /**
     * Wait time between connection retries in ms.
     */
    private static final int CONNECTION_RETRY_WAIT_MS = 60000;

    /**
     * Base directory, see getBaseDirectory().
     */
    private static String baseDirectory = "";

    /**
     * Static flag that is read and written only through isCompareMode and setCompareMode; no code
     * in this class branches on it.
     */
    private static boolean compareMode = false;

    /**
     * Gets service client based on target host configuration. The target channel
     * must be configured.
     * 
     * @return
     */
    public KeyReplicatorServices getServiceClient() throws Exception {
        // The client is built only on the first call. If the target or its host is missing, the
        // exception leaves the field null, so the next call loads the configuration again and
        // retries.
        if (serviceClient == null) {
            Channel chan = getChannelConfiguration().load();
            Channel target = chan.getTarget();

            if ((target == null) || (target.getHost() == null)) {
                throw new Exception(
                        "Could not create service client: target channel is not defined");
            }

            // Host address and port come from the target channel's host entry, and the object
            // returned by getServices is what gets cached.
            serviceClient = new ServiceClient(target.getHost()
                    .getHostAddress(), target.getHost().getPort()).getServices();
        }

        return serviceClient;
    }

    /**
     * Follows the same lazy pattern as getServiceClient, but the upload client also receives the
     * target channel name along with host address and port.
     */
    public UploadClient getUploadClient() throws Exception {
        if (uploadClient == null) {
            Channel chan = getChannelConfiguration().load();
            Channel target = chan.getTarget();

            if ((target == null) || (target.getHost() == null)) {
                throw new Exception(
                        "Could not create upload client: target channel is not defined");
            }

            uploadClient = new UploadClient(target.getHost()
                    .getHostAddress(), target.getHost().getPort(), target.getName());
        }

        return uploadClient;
    }

    /**
     * Gets name of channel.
     * 
     * @return
     */
    public String getChannelName() {
        return localChannel;
    }

    /**
     * @return the replicators
     */
    public static Collection<Replicator> getReplicators() {
        // Returns the live values view of the static map, so channels registered later by
        // reinitialize also appear in it.
        return replicators.values();
    }

    /**
     * @return the log
     */
    public Log getLog() {
        return log;
    }

    /**
     * Gets a Replicator instance for given channel.
     * 
     * @param channelName
     * @return
     */
    public static Replicator getInstance(String channelName) {
        // A null name is rejected with a RuntimeException. An unknown name returns null, because
        // the map simply has no entry for it.
        if (channelName != null) {
            return replicators.get(channelName);
        } else {
            throw new RuntimeException("Invalid channel name");
        }

    }

    /**
     * Reads the global switch to enable/disable processing from the channel
     * configuration.
     */
    public boolean isWorkQueueActive() throws Exception {
        // The flag is read from the channel file on every call, so a change saved by
        // setWorkQueueActive takes effect at the next worker pass or scheduled job. The field only
        // caches the last value read.
        Channel chan = getChannelConfiguration().load();
        isWorkQueueActive = chan.isActive();

        return isWorkQueueActive;
    }

    /**
     * Sets the global switch, clears the work queue and persists the new
     * state.
     * 
     * @param workQueueActive
     * @throws Exception
     */
    public void setWorkQueueActive(boolean workQueueActive) throws Exception {
        this.isWorkQueueActive = workQueueActive;

        try {
            // Pending work is discarded whether the channel is being switched on or off, so
            // nothing queued before the toggle will run.
            workQueue.clear();

            // When reactivating, the channel's transaction state is reset through clearErrors, and
            // the status history is emptied and persisted so earlier failures no longer show.
            if (workQueueActive) {
                // Remove current errors
                clearErrors();

                getStatusHistory().getQueue().clear();
                getStatusHistory().flush();
            }

            // loadForUpdate is paired with done in the finally block, so done is called even when
            // clearing errors or saving throws.
            Channel chan = getChannelConfiguration().loadForUpdate();
            chan.setActive(isWorkQueueActive);
            getChannelConfiguration().save(chan);
        } finally {
            getChannelConfiguration().done();
        }

    }

    /**
     * Deactivates channel and throws exception.
     * 
     * @param error
     * @throws Exception
     */
    public void deactivateAndThrow(String error) throws Exception {
        // Deactivate channel
        setWorkQueueActive(false);

        // Log and throw exception
        getLog().errorAndThrow(error);
    }

    /**
     * Gets the work queue.
     */
    public ConcurrentLinkedQueue<IWork> getWorkQueue() {
        return this.workQueue;
    }

    /**
     * Gets the collection of notification subscribers for this Replicator
     * instance.
     */
    public ConcurrentSkipListSet<String> getNotificationSubscribers() {
        return notificationSubscribers;
    }

    /**
     * @return the metaDataMap
     */
    public HashMap<String, TableInfo> getMetaDataMap() {
        return metaDataMap;
    }

    /**
     * @param metaDataMap
     *            the metaDataMap to set
     */
    public void setMetaDataMap(HashMap<String, TableInfo> metaDataMap) {
        this.metaDataMap = metaDataMap;
    }

    protected void startupInitialization(String[] args) throws Exception {
        // args[0] is the option and args[1] the channel name, so a call with fewer than two
        // arguments stops here with a message that names the option.
        if (args.length < 2) {
            throw new Exception(args[0]
                    + " requires a channel name as parameters");
        }
        reinitialize(args[1]);
    }

    /**
     * Registers this instance under the channel name, replacing any earlier instance with that
     * name. The log, directories, metadata reader, work queue, status history and subscriber set
     * are built only on the first call, while log is still null. Later calls keep those objects
     * and only reload metadata.
     */
    public void reinitialize(String channelName) throws Exception {
        localChannel = channelName;
        // Registration happens before the first-call setup below, so getInstance finds this
        // instance even if that setup then throws.
        replicators.put(localChannel, this);

        // log doubles as the first-call marker; both constructors leave it null, so the first
        // reinitialize always builds these objects.
        if (log == null) {
            log = new Log(localChannel);

            createChannelDirs();

            metadataReader = new MetadataReader(this);
            workQueue = new ConcurrentLinkedQueue<IWork>();
            // The bound of 30 limits how many WorkerStatus entries are kept. The storage name
            // includes the channel, so each channel persists its own history.
            statusHistory = new PersistentBoundedQueue<WorkerStatus>(
                    WorkerStatus.class, "statushistory-" + localChannel, 30);

            notificationSubscribers = new ConcurrentSkipListSet<String>();
        }

        // Errors are logged, not rethrown, so a channel whose database cannot be reached yet still
        // finishes starting up.
        reloadMetadata(false);
    }

    /**
     * Opens a connection, reads table metadata into metaDataMap, and closes the connection in
     * every case. On failure with throwOnError false, the previous map stays in place; with
     * throwOnError true, the exception is rethrown after logging.
     */
    public void reloadMetadata(boolean throwOnError) throws Exception {
        try {
            conn = getConnection();

            // getConnection returns null when no driver is configured, and the metadata map is
            // then left as it was.
            if (conn != null) {
                // Discard any uncommitted changes
                conn.setAutoCommit(true);

                setMetaDataMap(metadataReader.readMetadata(conn));
            }
        } catch (Exception ex) {
            // getLog depends on reinitialize having created the log before this method runs.
            getLog().error("Could not load meta data", ex);

            if (throwOnError) {
                throw ex;
            }
        } finally {
            closeConnection();
        }

    }

    /**
     * Builds one Jetty server on the given port. Its handler list tries, in order: the web GUI,
     * the command servlet, the services servlet, the upload servlet, static files from the working
     * directory, and finally the default handler. When realm.properties exists, basic
     * authentication with role admin guards the GUI and the static files.
     */
    protected void startEmbeddedWebServer(int listeningPort) throws Exception {
        // Start the embedded web servers
        serverPort = listeningPort;

        Server server = new Server(serverPort);

        // Disable caching of static files
        ResourceHandler fileHandler = new ResourceHandler();
        // Static files are served from the process's working directory. With an empty base
        // directory, the replication folders made by createChannelDirs lie under this root.
        fileHandler.setResourceBase(".");
        fileHandler.setCacheControl("no-store,no-cache,must-revalidate");

        // The command servlet at /interface is bound to this instance's channel name. In server
        // mode that instance is the root replicator, which is built without a channel name.
        ServletContextHandler interfaceCtx = new ServletContextHandler(
                ServletContextHandler.SESSIONS);
        interfaceCtx.setContextPath("/");
        interfaceCtx.addServlet(new ServletHolder(new CommandServlet(
                localChannel)), "/interface");

        ServletContextHandler servicesCtx = new ServletContextHandler(
                ServletContextHandler.SESSIONS);
        servicesCtx.setContextPath("/services");
        // Every path under /services goes to the services servlet, which receives the same
        // no-cache setting as an init parameter.
        ServletHolder servicesHolder = new ServletHolder(
                new KeyReplicatorServicesServlet());
        servicesHolder.setInitParameter("cacheControl",
                "no-store,no-cache,must-revalidate");
        servicesCtx.addServlet(servicesHolder, "/*");

        // Temp directories for uploads and the web application
        File tmpDir = new File(getBaseDirectory() + "tmp");
        // mkdir creates only one level, so tmp is made before tmp/web. tmp/web is then deleted so
        // files left from a previous start are dropped; a failed delete is ignored.
        tmpDir.mkdir();
        File tmpDirWeb = new File(getBaseDirectory() + "tmp/web");
        tmpDirWeb.mkdir();
        try {
            FileUtils.deleteDirectory(tmpDirWeb);
        } catch (Exception ignored) {
        }
        // The GUI is served from gwtgui.war in the working directory, under /KeyReplicator.
        WebAppContext wac = new WebAppContext();
        wac.setContextPath("/KeyReplicator");
        wac.setTempDirectory(tmpDirWeb);
        wac.setWar("gwtgui.war");

        // Without realm.properties the static file handler is used directly, with no
        // authentication in front of it.
        Handler fileResourceHandler = fileHandler;

        // realm.properties is looked up in the working directory, not under the base directory.
        if (new File("realm.properties").exists()) {
            wac.setSecurityHandler(getSecurityHandler());

            // Peer servers download outbound changelogs under /replication/ without credentials.
            ConstraintMapping openMapping = new ConstraintMapping();
            openMapping.setConstraint(new Constraint());
            openMapping.setPathSpec("/replication/*");
            ConstraintSecurityHandler fileSecurityHandler = (ConstraintSecurityHandler) getSecurityHandler();
            fileSecurityHandler.addConstraintMapping(openMapping);
            fileSecurityHandler.setHandler(fileHandler);
            fileResourceHandler = fileSecurityHandler;
        }

        // Add multi-part file upload filter and servlet to temp directory
        FilterHolder filterHolder = new FilterHolder(MultiPartFilter.class);
        filterHolder.setName("fileuploadfilter");
        filterHolder.setInitParameter("deleteFiles", "true");
        filterHolder.setInitParameter("fileOutputBuffer", "4096");

        FilterMapping filterMapping = new FilterMapping();
        filterMapping.setPathSpec("/*");
        filterMapping.setFilterName(filterHolder.getName());

        ServletContextHandler uploadCtx = new ServletContextHandler(
                ServletContextHandler.SESSIONS);
        uploadCtx.setContextPath("/");
        uploadCtx.addServlet(new ServletHolder(new UploadServlet()), "/upload");
        uploadCtx.getServletHandler().addFilter(filterHolder, filterMapping);
        // Uploaded parts are written to base tmp through the standard servlet temp-directory
        // attribute.
        uploadCtx.setAttribute("javax.servlet.context.tempdir", tmpDir);

        // Handler order is important
        HandlerList handlers = new HandlerList();
        DefaultHandler defaultHandler = new DefaultHandler();
        defaultHandler.setServeIcon(false);
        // HandlerList passes a request to each handler in turn until one marks it handled. The
        // root-path contexts for /interface and /upload are therefore reached only when the GUI
        // context did not handle the request, and static files only after all servlet contexts.
        // DefaultHandler answers whatever is left, with its favicon turned off.
        handlers.setHandlers(new Handler[] { wac, interfaceCtx, servicesCtx,
                uploadCtx, fileResourceHandler, defaultHandler });

        server.setHandler(handlers);
        // start does not block, and main goes on to set up the channels on the same thread.
        server.start();
    }

    /**
     * Gets security handler for web admin.
     * 
     * @return
     */
    private SecurityHandler getSecurityHandler() {
        // Requires basic authentication with role admin on every path, checked against the users
        // loaded by getHashLoginService.
        Constraint constraint = new Constraint(Constraint.__BASIC_AUTH,
                "user");
        constraint.setAuthenticate(true);
        constraint.setRoles(new String[] { "admin" });

        ConstraintMapping cm = new ConstraintMapping();
        cm.setConstraint(constraint);
        cm.setPathSpec("/*");

        ConstraintSecurityHandler csh = new ConstraintSecurityHandler();
        csh.setAuthenticator(new BasicAuthenticator());
        csh.setRealmName("webadmin");
        csh.addConstraintMapping(cm);
        csh.setLoginService(getHashLoginService());

        return csh;
    }

    private HashLoginService getHashLoginService() {
        HashLoginService hls = new HashLoginService();
        hls.setName("webadmin");
        hls.setConfig("realm.properties");
        // A refresh interval of 0 keeps the realm file from being rechecked for changes after it
        // is first read.
        hls.setRefreshInterval(0);

        return hls;
    }

    public ArrayList<WorkerStatus> getStatusHistoryList() throws Exception {
        // Returns a copy holding the queue's current entries, so the caller's list does not change
        // as new statuses are added.
        return new ArrayList<WorkerStatus>(statusHistory.getQueue());
    }

    public static void notifyShutdown() {
        isShuttingDown = true;
    }

    /**
     * One worker thread
     * 
     * @throws Exception
     */
    public void startWorker() throws Exception {
        // Each call starts one thread. Every pass checks shutdown, rereads the active flag, runs
        // at most one work item, then sleeps one second. A queue of five items therefore takes at
        // least five seconds to drain.
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    // During shutdown the worker keeps looping until its queue is empty, so work
                    // that is already queued still runs.
                    if (isShuttingDown && workQueue.isEmpty()) {
                        getLog().info("Shutdown in progress, exiting worker");
                        return;
                    }

                    try {
                        // isWorkQueueActive reloads the channel file on every pass, so about once
                        // a second per channel.
                        if (isWorkQueueActive()) {

                            // poll returns null on an empty queue, so an idle pass does nothing
                            // except sleep.
                            IWork work = workQueue.poll();

                            if (work != null) {
                                try {
                                    getLog().debug(
                                            "Executing work of type: "
                                                    + work.getClass().getName());

                                    // Persist current status
                                    statusHistory.flush();

                                    // Status history is flushed before and after each item, so
                                    // entries the work adds while it runs are persisted even if it
                                    // throws.
                                    work.execute();
                                } catch (Exception e) {
                                    // A failing work item is only logged, and the loop carries on
                                    // with the next item.
                                    getLog().error(
                                            "Could not execute work of type: "
                                                    + work.getClass().getName(),
                                            e);
                                } finally {
                                    try {
                                        // Persist latest status
                                        statusHistory.flush();
                                    } catch (Exception ex) {
                                        getLog().error(
                                                "Could not save status history");
                                    }
                                }
                            }
                        } // end isWorkQueueActive
                    } catch (Exception e) {
                        // Catches failures from isWorkQueueActive itself, such as an unreadable
                        // channel file, so the thread keeps running.
                        getLog().error("", e);
                    }

                    try {
                        // The one-second pause follows every pass, whether or not work was found.
                        // An interrupt is logged and does not end the thread.
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        getLog().error("", ex);
                    }
                }
            }
        });

        th.start();
    }

    /**
     * Set up scheduler threads.
     * 
     * @throws Exception
     */
    public void restartScheduler() throws Exception {
        // Stopping and replacing the scheduler means a changed channel configuration is applied by
        // calling this method again.
        if (scheduler.isStarted()) {
            scheduler.stop();
        }
        scheduler = new Scheduler();

        // Cron times are read in the zone named by the system property schedulerTimeZone, with
        // Europe/Oslo as the fallback.
        scheduler.setTimeZone(TimeZone.getTimeZone(System.getProperty(
                "schedulerTimeZone", "Europe/Oslo")));

        // Schedule frequency, loaded from the channel configuration
        Channel chan = getChannelConfiguration().load();

        Schedule replicate = chan.getScheduleReplicate();
        Schedule apply = chan.getScheduleApply();
        Schedule send = chan.getScheduleSend();
        Schedule backup = chan.getScheduleBackupBaselines();

        // A missing schedule yields a null expression. Each job below is registered only when
        // Util.hasValue accepts its expression.
        String cronReplicate = (replicate == null ? null : replicate
                .getCronExpression());
        String cronApply = (apply == null ? null : apply.getCronExpression());
        String cronSend = (send == null ? null : send.getCronExpression());
        String cronBackup = (backup == null ? null : backup
                .getCronExpression());

        String cronTrashbin = "*/30 * * * *";
        // Declared final because the anonymous replication job reads it. false is the fallback
        // passed to Util.convert.
        final boolean sendAutomatically = Util.convert(
                chan.isSendWhenReplicating(), false);

        // Every 30 minutes
        scheduler.schedule(cronTrashbin, new Runnable() {
            @Override
            public void run() {
                // Each scheduled job only enqueues work, and only while the channel is active; the
                // worker thread picks the work up on its next pass.
                try {
                    if (isWorkQueueActive()) {
                        workQueue.add(new TrashbinWorker(localChannel));
                    }
                } catch (Exception ex) {
                    getLog().error(
                            "An exception occured during a scheduled backup job",
                            ex);
                }
            }
        });

        if (Util.hasValue(cronBackup)) {
            scheduler.schedule(cronBackup, new Runnable() {
                @Override
                public void run() {
                    getLog().debug("Scheduled baseline backup");

                    try {
                        if (isWorkQueueActive()) {
                            workQueue.add(new BackupWorker(localChannel));
                        }
                    } catch (Exception ex) {
                        getLog().error(
                                "An exception occured during a scheduled backup job",
                                ex);
                    }
                }
            });
        }

        if (Util.hasValue(cronApply)) {
            scheduler.schedule(cronApply, new Runnable() {
                @Override
                public void run() {
                    getLog().debug("Scheduled apply");

                    try {
                        if (isWorkQueueActive()) {
                            workQueue.add(new ApplyWorker(localChannel));
                        }
                    } catch (Exception ex) {
                        getLog().error(
                                "An exception occured during a scheduled apply job",
                                ex);
                    }
                }
            });
        }

        if (Util.hasValue(cronReplicate)) {
            scheduler.schedule(cronReplicate, new Runnable() {
                @Override
                public void run() {
                    getLog().debug("Scheduled replication");

                    try {
                        if (isWorkQueueActive()) {
                            // Replication is queued before sending. The queue is first-in
                            // first-out and has one worker, so the send runs only after the
                            // replication has finished.
                            workQueue.add(new ReplicateWorker(localChannel, null));

                            if (sendAutomatically) {
                                workQueue.add(new ChangelogSenderWorker(
                                        localChannel, false));
                            }
                        }
                    } catch (Exception ex) {
                        getLog().error(
                                "An exception occured during scheduled replication",
                                ex);
                    }
                }
            });
        }

        if (Util.hasValue(cronSend)) {
            scheduler.schedule(cronSend, new Runnable() {
                @Override
                public void run() {
                    getLog().debug("Scheduled send");

                    try {
                        if (isWorkQueueActive()) {
                            workQueue.add(new ChangelogSenderWorker(localChannel,
                                    false));
                        }
                    } catch (Exception ex) {
                        getLog().error(
                                "An exception occured during scheduled send", ex);
                    }
                }
            });
        }

        // Jobs begin firing only after start; the previous scheduler was already stopped above.
        scheduler.start();

        getLog().info("Scheduler started for " + localChannel);
    }

    /**
     * Ensure that channel directories exists.
     */
    private void createChannelDirs() {
        // mkdirs also creates missing parents, so replication/<channel>/outbound and inbound exist
        // under the base directory afterwards.
        File outbound = new File(getBaseDirectory() + "replication" + "/"
                + localChannel + "/" + "outbound");
        outbound.mkdirs();

        File inbound = new File(getBaseDirectory() + "replication" + "/"
                + localChannel + "/" + "inbound");
        inbound.mkdirs();

        File baseline = new File(getBaselineDir());
        baseline.mkdirs();
    }

    public ChannelObjectStorage getChannelConfiguration() {
        if (channelConfig == null) {
            // For channel north and base directory data, the file is data/channels/north.config.
            String configFileName = getBaseDirectory() + "channels" + "/"
                    + localChannel + ".config";
            channelConfig = new ChannelObjectStorage(configFileName);
        }

        return channelConfig;
    }

    public static ServerObjectStorage getServerConfiguration() throws Exception {
        if (serverConfig == null) {
            // Any occurrence of "properties" in the name becomes "config", so
            // keyreplicator.properties maps to keyreplicator.config. The default
            // keyreplicator.config passes through unchanged.
            String serverConfigFileName = serverPropfileName.replace(
                    "properties", "config");
            serverConfig = new ServerObjectStorage(getBaseDirectory()
                    + serverConfigFileName);
        }

        return serverConfig;
    }

    public static String getHostAddress() throws Exception {
        // getLocalHost is resolved first in every case, so a failure there throws even when an
        // address is configured. A configured host address takes precedence; the local address is
        // used only when the configured one is null or blank.
        InetAddress thisIp = InetAddress.getLocalHost();

        calrarix.keyreplicator.services.domainmodel.Server server = getServerConfiguration()
                .load();

        if (server == null) {
            throw new Exception("Invalid server configuration");
        }

        String hostAddress = server.getHostAddress();

        if ((hostAddress == null) || (hostAddress.trim().length() == 0)) {
            hostAddress = thisIp.getHostAddress();
        }

        return hostAddress;
    }

    /**
     * 
     * @return
     */
    public MetadataReader getMetadataReader() {
        return metadataReader;
    }

    /**
     * Returns the port number of the local service server.
     * 
     * @return
     */
    public static int getServerPort() {
        return serverPort;
    }

    /**
     * The password of the changelog archives: the system property encryptPassword, else the
     * built-in default. Both ends of a channel pair must use the same one.
     */
    public static String getEncryptPassword() {
        return System.getProperty("encryptPassword", ENCRYPT_DEFAULT_PWD);
    }

    /**
     * Gets the base directory with trailing slash (if not already).
     * 
     * @return
     */
    public static String getBaseDirectory() {
        // Example: "data" becomes "data/", while "data/" and "data\" stay as they are. An empty
        // string is returned unchanged, so callers build paths relative to the working directory.
        String res = baseDirectory;

        if (res != null) {
            if (res.length() > 0) {
                if (!res.endsWith("/") && !res.endsWith("\\")) {
                    res += "/";
                }
            }
        }

        return res;
    }

    /**
     * @param baseDirectory
     *            the baseDirectory to set
     */
    public static void setBaseDirectory(String baseDirectory) {
        Replicator.baseDirectory = baseDirectory;
    }

    /**
     * Gets path to baseline directory (without trailing slash).
     * 
     * @return
     */
    public String getBaselineDir() {
        // With base directory "data/" and channel north, this gives
        // data/replication/north/baseline. The inbound, backup and trashbin getters below follow
        // the same pattern.
        return (getBaseDirectory() + "replication" + "/" + localChannel + "/" + "baseline");
    }

    /**
     * Gets path to inbound directory (without trailing slash).
     * 
     * @return
     */
    public String getInboundDir() {
        return (getBaseDirectory() + "replication" + "/" + localChannel + "/" + "inbound");
    }

    /**
     * Gets path to backup directory (without trailing slash).
     * 
     * @return
     */
    public String getBackupDir() {
        return (getBaseDirectory() + "replication" + "/" + localChannel + "/" + "backup");
    }

    /**
     * Gets path to trashbin directory (without trailing slash).
     * 
     * @return
     */
    public String getTrashbinDir() {
        return (getBaseDirectory() + "replication" + "/" + localChannel + "/" + "trashbin");
    }

    /**
     * Gets a persistent list of status for background and remote tasks.
     * 
     * @return
     */
    public PersistentBoundedQueue<WorkerStatus> getStatusHistory() {
        return statusHistory;
    }

    /**
     * The map is handed out directly, and this class never writes to it, so all of its entries
     * come from callers.
     */
    public ConcurrentHashMap<String, Integer> getWorkerStatus() {
        return workerStatus;
    }

    public static boolean isCompareMode() {
        return compareMode;
    }

    public static void setCompareMode(boolean compareMode) {
        Replicator.compareMode = compareMode;
    }

    /**
     * Parse arguments and perform requested action.
     * 
     * @param args
     */
    public static void main(String[] args) throws Throwable {
        // Override default uncaught exception handler
        Thread.setDefaultUncaughtExceptionHandler(new LoggedUncaughtExceptionHandler());
        // Replaces the default zone with a SimpleTimeZone of the same ID and raw offset, which has
        // no daylight-saving rules, so default-zone dates keep a fixed offset all year.
        TimeZone.setDefault(new SimpleTimeZone(TimeZone.getDefault()
                .getRawOffset(), TimeZone.getDefault().getID()));

        // No arguments, or --help as the first one, prints the usage text and exits with status 0.
        if ((args.length == 0) || args[0].equalsIgnoreCase("--help")) {
            System.out.println("Usage:\n");
            System.out.println("    java " + Replicator.class.getName()
                    + " [options] [channelname] ([tablename])\n");
            System.out
                    .println("    The file <channelname>.properties must be located in the channels directory.\n");

            System.out.println("\nOptions:\n");

            System.out
                    .println("    --server               Start replication server, load global\n"
                            + "                           server settings from keyreplicator.properties, unless\n"
                            + "                           a spesific file is given as argument.\n");

            System.out
                    .println("    --replicate            Replicate tables. Updates baseline and changelog files.\n");

            System.out
                    .println("    --send                 Send changelogs on demand.\n");

            System.out
                    .println("    --receive              Receive changelogs on demand.\n");

            System.out
                    .println("    --replicatesendreceive Replicates, sends and receives changelogs on demand.\n");

            System.out
                    .println("    --sendreceive          Sends and receives changelogs on demand.\n");

            System.out
                    .println("    --apply                Apply changelogs. Use this to manually apply inbound changes.\n");

            System.out
                    .println("    --dump                 Dump all changelogs to standard output.\n");

            System.out
                    .println("    --dumpbaselines        Dump all baselines to text files.\n");

            System.out
                    .println("    --fixbaselines         Remove duplicates from given table\n");

            System.out
                    .println("    --stats                Dump changelogs statistics to standard output.\n");

            System.out.println("");

            System.exit(0);
        }

        // Created for every mode. In server mode it only hosts the web server and is never
        // registered as a channel.
        Replicator rootReplicator = new Replicator();

        if (args[0].equalsIgnoreCase("--server")) {
            // Exactly two arguments select a named config file; any other count falls back to the
            // default name.
            if (args.length == 2) {
                serverPropfileName = args[1];

                if (!serverPropfileName.endsWith(".config")) {
                    serverPropfileName = serverPropfileName + ".config";
                }
            } else {
                serverPropfileName = "keyreplicator.config";
            }

            // This call must come after serverPropfileName is set, since getServerConfiguration
            // caches its storage on the first call.
            calrarix.keyreplicator.services.domainmodel.Server server = getServerConfiguration()
                    .load();
            serverLog = new Log();

            if (server == null) {
                throw new Exception("Invalid server configuration");
            }

            // Embedded web server
            serverPort = server.getPort();
            rootReplicator.startEmbeddedWebServer(serverPort);

            // Load list of channel names
            List<Channel> channelList = server.getChannels();

            // One instance of Replicator for each configured channel
            for (Channel channel : channelList) {
                // For each channel, create a new Replicator instance
                Replicator channelInstance = new Replicator(channel.getName());
                // The order matters for each channel: reinitialize creates the work queue and
                // status history that startWorker and restartScheduler use.
                channelInstance.reinitialize(channel.getName());

                channelInstance.startWorker();

                // Setup background scheduling threads for this instance
                channelInstance.restartScheduler();

                // Add one entry for each channel
                WorkerStatus status = new WorkerStatus(channel.getName(),
                        "Starting channel");
                // A completed "Starting channel" entry is recorded and flushed so each channel's
                // status history is non-empty from the start, which the status polling in
                // --replicatesendreceive relies on.
                status.setCompletedSuccessfully();
                channelInstance.getStatusHistory().getQueue().add(status);

                // Persist latest status
                channelInstance.getStatusHistory().flush();
            }

            serverLog.info("Started KeyReplicator 1.0.51");
            serverLog.info("See channel specific log files for details.");
        } else if (args[0].equalsIgnoreCase("--replicate")) {
            // One-shot modes run their work directly on the main thread, without a worker thread
            // or scheduler.
            rootReplicator.startupInitialization(args);

            (new ReplicateWorker(rootReplicator.localChannel, null)).execute();
        } else if (args[0].equalsIgnoreCase("--send")) {
            rootReplicator.startupInitialization(args);

            (new ChangelogSenderWorker(rootReplicator.localChannel, false)).execute();
        } else if (args[0].equalsIgnoreCase("--receive")) {
            rootReplicator.startupInitialization(args);

            // --receive asks the target host to send its changes to this side by calling
            // initiateSend with the target channel's name.
            Channel target = rootReplicator.getChannelConfiguration().load()
                    .getTarget();
            String channel = target.getName();
            String host = target.getHost().getHostAddress();
            int port = target.getHost().getPort();

            ServiceClient client = new ServiceClient(host, port);
            client.getServices().initiateSend(channel);
        } else if (args[0].equalsIgnoreCase("--replicatesendreceive")) {
            // This mode needs no local channel setup. It takes channel, host and port from
            // arguments 1 to 3 and drives a running server remotely.
            if (args.length >= 4) {
                String channelName = args[1];
                String host = args[2];
                int port = Integer.parseInt(args[3]);

                // Create empty status file
                File statusFile = new File(getBaseDirectory() + "status.log");
                // The status file is recreated empty, so a reader never sees the result of a
                // previous invocation.
                statusFile.delete();
                statusFile.createNewFile();

                ServiceClient client = new ServiceClient(host, port);
                client.getServices().initiateSendReceive(channelName, true);

                // Wait for completion by checking status
                while (true) {
                    // The first entry in the returned list is treated as the overall status, and
                    // the list is polled every two seconds.
                    ArrayList<WorkerStatus> statusList = client.getServices()
                            .getStatusHistoryList(channelName);

                    // A null or empty list means there is no status for the channel, so the loop
                    // stops instead of waiting.
                    if ((statusList == null) || (statusList.size() < 1)) {
                        // Some problem has occurred, exit
                        System.out.println("Invalid worker status");
                        break;
                    } else {
                        ArrayList<String> lines = new ArrayList<String>();

                        for (WorkerStatus status : statusList) {
                            String statusLine = "";

                            // Each status becomes a tab-separated line: ERROR or INFO, then the
                            // description, the exception text or nothing, and the status. A failed
                            // step yields ERROR, description, exception, Failed.
                            if (status.getCurrentStatus().equals("Failed")) {
                                statusLine += "ERROR\t";
                            } else {
                                statusLine += "INFO\t";
                            }

                            statusLine += status.getWorkDescription();
                            statusLine += "\t";
                            statusLine += (status.getException() == null ? ""
                                    : status.getException());
                            statusLine += "\t";
                            statusLine += status.getCurrentStatus();

                            lines.add(statusLine);
                        }

                        // Main status is the first element
                        WorkerStatus mainStatus = statusList.get(0);

                        if (mainStatus.isCompletedSuccessfully()) {
                            System.out.println("Completed successfully");

                            // Write all successful statuses to file
                            lines.add("SUCCESS");
                            // The file is rewritten in full on every poll, with SUCCESS, RUNNING
                            // or FAILED as its last line.
                            FileUtils.writeLines(statusFile, lines);
                            break;
                        } else {
                            // Neither successful nor failed means still running, so the loop
                            // sleeps two seconds and polls again; there is no overall time limit.
                            if (!mainStatus.hasFailed()) {
                                // Still running, write all ongoing statuses to
                                // file and proceed
                                lines.add("RUNNING");
                                FileUtils.writeLines(statusFile, lines);
                                Thread.sleep(2000);
                            } else {
                                System.out.println("Replication failed");

                                // Write all failed statuses to file
                                lines.add("FAILED");
                                FileUtils.writeLines(statusFile, lines);

                                if (mainStatus.getException() != null) {
                                    System.out.println("Exception: "
                                            + mainStatus.getException());
                                }

                                break;
                            }
                        }
                    }
                }

                Thread.sleep(2000);
            } else {
                System.out
                        .println("Invalid format. Expected format is --replicatesendreceive channel hostname port");
            }
        } else if (args[0].equalsIgnoreCase("--sendreceive")) {
            rootReplicator.startupInitialization(args);

            (new ChangelogSendReceiveWorker(rootReplicator.localChannel, false)).execute();
        } else if (args[0].equalsIgnoreCase("--apply")) {
            rootReplicator.startupInitialization(args);

            (new ApplyWorker(rootReplicator.localChannel)).execute();
        } else if (args[0].equalsIgnoreCase("--dump")) {
            rootReplicator.startupInitialization(args);

            System.out.println("Inbound changelogs:");
            System.out.println("===========================================");
            // A separate processor is created for each folder, and the same executor type runs
            // over inbound, trashbin and outbound in that order.
            new ChangelogProcessor(rootReplicator.localChannel)
                    .processChangelogs("inbound", new LoggingChangelogExecutor());

            System.out.println("\n");
            System.out.println("Changelogs in trashbin:");
            System.out.println("===========================================");
            new ChangelogProcessor(rootReplicator.localChannel)
                    .processChangelogs("trashbin",
                            new LoggingChangelogExecutor());

            System.out.println("\n");
            System.out.println("Outbound changelogs:");
            System.out.println("===========================================");
            new ChangelogProcessor(rootReplicator.localChannel)
                    .processChangelogs("outbound", new LoggingChangelogExecutor());
        } else if (args[0].equalsIgnoreCase("--dumpbaselines")) {
            rootReplicator.startupInitialization(args);

            BaselineDumper blDumper = new BaselineDumper(rootReplicator.localChannel);
            blDumper.dump();
        } else if (args[0].equalsIgnoreCase("--fixbaselines")) {
            rootReplicator.startupInitialization(args);

            // args[2] names the table whose baseline is cleaned.
            BaselineCleaner blFixer = new BaselineCleaner(
                    rootReplicator.localChannel, args[2]);
            blFixer.cleanBaseline(false);
        } else if (args[0].equalsIgnoreCase("--stats")) {
            rootReplicator.startupInitialization(args);

            StatisticsChangelogExecutor statProcessor = new StatisticsChangelogExecutor();

            System.out.println("Inbound changelogs:");
            System.out.println("===========================================");
            new ChangelogProcessor(rootReplicator.localChannel)
                    .processChangelogs("inbound", statProcessor);
            statProcessor.dumpStatistics();

            // A fresh executor for each folder keeps every folder's statistics separate.
            statProcessor = new StatisticsChangelogExecutor();
            System.out.println("\n");
            System.out.println("Inbound changelogs in trashbin:");
            System.out.println("===========================================");
            new ChangelogProcessor(rootReplicator.localChannel)
                    .processChangelogs("trashbin", statProcessor);
            statProcessor.dumpStatistics();

            statProcessor = new StatisticsChangelogExecutor();
            System.out.println("\n");
            System.out.println("Outbound changelogs:");
            System.out.println("===========================================");
            new ChangelogProcessor(rootReplicator.localChannel)
                    .processChangelogs("outbound", statProcessor);
            statProcessor.dumpStatistics();
        } else {
            System.out
                    .println("Missing or invalid option. Use --help for more information about options.");
            // An unknown option prints a hint and exits with status 0.
            System.exit(0);
        }
    }

    public void clearErrors() throws Exception {
        // Delegates to TransactionManager.initialize(false) for this channel; setWorkQueueActive
        // calls this method when the channel is switched on.
        new TransactionManager(getChannelName()).initialize(false);
    }

    public Replicator() {
        // log stays null until reinitialize, which uses that null to detect its first call.
        log = null;
    }

    public Replicator(String channelName) {
        localChannel = channelName;
        log = null;
    }

    /**
     * @return the serverLog
     */
    public static Log getServerLog() {
        return serverLog;
    }

    /**
     * Gets database connection. Creates new connection if none are defined or
     * current connection is invalid (closed).
     * 
     * @return
     * @throws Exception
     */
    public Connection getConnection() throws Exception {
        // A SQLException from isClosed counts as a closed connection and leads to a reconnect.
        boolean isClosed = false;

        try {
            isClosed = (conn == null || conn.isClosed());
        } catch (SQLException ex) {
            isClosed = true;
        }

        if (isClosed) {
            // When the channel or its driver setting is missing, only an info line is logged and
            // conn is returned unchanged.
            Channel chan = this.getChannelConfiguration().load();

            if (chan != null) {
                Database db = chan.getDb();

                String driverName = (db == null ? null : db.getDriver());

                if ((driverName == null) || (driverName.trim().length() == 0)) {
                    this.getLog().info(
                            "Database connection is not configured yet");
                } else {
                    Class.forName(driverName);

                    // Up to three attempts, 60 seconds apart: the first two failures sleep and the
                    // third rethrows. A database that cannot be reached therefore holds the caller
                    // for about two minutes before the error surfaces.
                    for (int i = 0; i < CONNECTION_RETRIES; i++) {
                        try {
                            conn = DriverManager.getConnection(db.getUrl(),
                                    db.getUser(), db.getPassword());

                            // New connections start in manual-commit mode with read-committed
                            // isolation; reloadMetadata switches auto-commit back on to drop
                            // uncommitted work.
                            conn.setAutoCommit(false);
                            conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                            break;
                        } catch (SQLException ex) {
                            if ((i + 1) == CONNECTION_RETRIES) {
                                // Last connection retry failed, throw exception
                                throw ex;
                            } else {
                                // Wait and retry connection
                                Thread.sleep(CONNECTION_RETRY_WAIT_MS);
                            }
                        }
                    }
                }
            }
        }

        return conn;
    }

    public void closeConnection() {
        // A failed close is only logged, and conn is set to null either way, so the next
        // getConnection opens a new connection.
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException e) {
                this.getLog().warning("Could not close database connection: ",
                        e);
            }

            conn = null;
        }
    }
}
