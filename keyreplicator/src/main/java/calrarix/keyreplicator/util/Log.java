package calrarix.keyreplicator.util;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import calrarix.keyreplicator.core.Constants;
import calrarix.keyreplicator.core.Replicator;
import calrarix.keyreplicator.services.domainmodel.Channel;
import calrarix.keyreplicator.services.domainmodel.Server;

import org.apache.log4j.EnhancedPatternLayout;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.apache.log4j.RollingFileAppender;

/**
 * Sets up logging using log4j.
 * 
 * 
 */
public class Log implements Constants {
	static String LOG_FORMAT = "%d{ISO8601}{#TIMEZONE#} [%t] %p - %m%n";

	static {
		// log timestamps use the current Europe/Oslo offset from GMT
		LOG_FORMAT = LOG_FORMAT.replaceFirst("#TIMEZONE#", getGMT());
	}

	private static String getGMT() {
		return "GMT+" + TimeUnit.MILLISECONDS.toHours(TimeZone.getTimeZone("Europe/Oslo").getOffset(System.currentTimeMillis()));
	}

	final static String SERVER_LOGFILE = "server.log";
	final static String MAX_SERVER_LOGFILE_SIZE = "2000KB";
	final static String MAX_CHANNEL_LOGFILE_SIZE = "5000KB";

	private Logger logger;
	private String localChannel;

	/**
	 * Setup logging in the server log.
	 */
	public Log() {
		logger = Logger.getLogger("serverlog");
		configureServerLog();
	}

	/**
	 * Setup logging in a channel log.
	 * 
	 * @param localChannel name of channel to set up logging for.
	 */
	public Log(String localChannel) {
		this.localChannel = localChannel;
		this.logger = Logger.getLogger(localChannel);
		configure();
	}

	private void configureServerLog() {
		try {
			Server server = Replicator.getServerConfiguration().load();

			if (server == null) {
				throw new Exception("Invalid server configuration");
			}

			String level = Util.convert(server.getLogLevel(), "INFO").toUpperCase();

			if (level == null || level.trim().length() == 0) {
				// set the default priority.
				level = "INFO";
			}

			EnhancedPatternLayout layout = new EnhancedPatternLayout(LOG_FORMAT);
			RollingFileAppender app = new RollingFileAppender(layout, SERVER_LOGFILE);
			app.setMaxFileSize(MAX_SERVER_LOGFILE_SIZE);
			app.setMaxBackupIndex(10);
			logger.addAppender(app);
			logger.setPriority(Priority.toPriority(level));

		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(1);
		}
	}

	private void configure() {
		try {
			Server server = Replicator.getServerConfiguration().load();
			if (server == null) {
				throw new Exception("Invalid server configuration");
			}

			// channel log level, falling back to the server's
			Channel chan = Replicator.getInstance(localChannel).getChannelConfiguration().load();
			String level = chan.getLogLevel();
			if (level == null || level.trim().length() == 0) {
				level = Util.convert(server.getLogLevel(), "INFO").toUpperCase();
				if (level == null || level.trim().length() == 0) {
					// set the default priority.
					level = "INFO";
				}
			}

			EnhancedPatternLayout layout = new EnhancedPatternLayout(LOG_FORMAT);
			RollingFileAppender app = new RollingFileAppender(layout, Replicator.getBaseDirectory() + "replication/" + localChannel + "/logs/replication.log");
			app.setMaxFileSize(MAX_CHANNEL_LOGFILE_SIZE);
			app.setMaxBackupIndex(10);
			logger.addAppender(app);
			logger.setPriority(Priority.toPriority(level));
		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Retrieves this instances logger.
	 * 
	 * @return logger
	 */
	public Logger getLogger() {
		return logger;
	}

	/**
	 * Logs a message as "fatal".
	 * 
	 * @param msg message to log
	 */
	public void fatal(String msg) {
		logger.fatal(msg);
	}

	/**
	 * Logs a message with a Throwable as "fatal".
	 * 
	 * @param msg message to log
	 * @param t throwable to log
	 */
	public void fatal(String msg, Throwable t) {
		logger.fatal(msg, t);
	}

	/**
	 * Logs a message as "fatal" and throws the exception.
	 * 
	 * @param msg message to log and thrown exception.
	 * @throws Exception thrown with msg
	 */
	public void fatalAndThrow(String msg) throws Exception {
		logger.fatal(msg);
		throw new Exception(msg);
	}

	/**
	 * Logs a message with a Throwable as "fatal" and throws the exception.
	 * 
	 * @param msg message to log
	 * @param e throwable to log and throw
	 * @throws Exception thrown with the passed in e
	 */
	public void fatalAndThrow(String msg, Exception e) throws Exception {
		logger.fatal(msg, e);
		throw e;
	}

	/**
	 * Logs a message as "error".
	 * 
	 * @param msg message to log
	 */
	public void error(String msg) {
		logger.error(msg);
	}

	/**
	 * Logs a message with a Throwable as "error".
	 * 
	 * @param msg message to log
	 * @param t throwable to log
	 */
	public void error(String msg, Throwable t) {
		logger.error(msg, t);
	}

	/**
	 * Logs a message as "error" and throws an exception with that message.
	 * 
	 * @param msg message to log and throw
	 * @throws Exception always thrown with msg.
	 */
	public void errorAndThrow(String msg) throws Exception {
		logger.error(msg);
		throw new Exception(msg);
	}

	/**
	 * Logs a message as "warning".
	 * 
	 * @param msg message to log
	 */
	public void warning(String msg) {
		logger.warn(msg);
	}

	/**
	 * Logs a message with a Throwable as "warning".
	 * 
	 * @param msg message to log
	 * @param t throwable to log
	 */
	public void warning(String msg, Throwable t) {
		logger.warn(msg, t);
	}

	/**
	 * Logs a message as "info".
	 * 
	 * @param msg message to log
	 */
	public void info(String msg) {
		logger.info(msg);
	}

	/**
	 * Logs a message with a Throwable as "info".
	 * 
	 * @param msg message to log
	 * @param t throwable to log
	 */
	public void info(String msg, Throwable t) {
		logger.info(msg, t);
	}

	/**
	 * Logs a message as "debug".
	 * 
	 * @param msg message to log
	 */
	public void debug(String msg) {
		logger.debug(msg);
	}

	/**
	 * Logs a message with a Throwable as "debug".
	 * 
	 * @param msg message to log
	 * @param t throwable to log
	 */
	public void debug(String msg, Throwable t) {
		logger.debug(msg, t);
	}
}
