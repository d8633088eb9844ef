/*
 * Keeps a per-channel record of replication transaction progress in a properties file named after
 * the local channel, under the base directory's channels folder. The constructor loads that file,
 * or creates it empty. Every mutator changes the in-memory Properties and flushes at once, which
 * stamps a last-flush time and rewrites the whole file. Callers run initialize, mark each step
 * through setActionAndState, and call clearAction when the step is done. An action still set at
 * the next initialize therefore shows that a step never finished, and hasErrors reports any step
 * marked failed.
 */
package calrarix.keyreplicator.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Properties;

public class TransactionManager implements Constants
{
	public static final String KEY_TX_ID = "tx.id";
	public static final String KEY_TX_ACTION = "tx.action";
	public static final String KEY_TX_START = "tx.starttime";
	public static final String KEY_LAST_FLUSH = "tx.lastflushtime";

	public static final String TX_STATE_NONE = "";
	public static final String TX_STATE_STARTED = "started";
	public static final String TX_STATE_SUCCESS = "success";
	public static final String TX_STATE_FAILED = "failed";

	public static final String TX_ACTION_NONE = "";
	public static final String TX_ACTION_DB_APPLY_CHANGELOG = "apply.updatedb";
	public static final String TX_ACTION_CHANGELOG_SEND = "changelog.send";
	public static final String TX_ACTION_CHANGELOG_SEND_COMPRESS = "changelog.send.compress";
	public static final String TX_ACTION_REPLICATE_BASELINE_CREATE = "replicate.baseline.create";
	public static final String TX_ACTION_APPLY_BASELINE_COPY = "apply.baseline.copy";
	public static final String TX_ACTION_APPLY_BASELINE_COMMIT = "apply.baseline.commit";
	public static final String TX_ACTION_APPLY_BASELINE_ROLLBACK = "apply.baseline.rollback";

	public static final String TX_INFO_REPLICATE_BASELINE_ROWCOUNT = "replicate.rows.processed";
	public static final String TX_INFO_REPLICATE_BASELINE_ROWCHANGES = "replicate.rows.changesdetected";
	public static final String TX_INFO_REPLICATE_BASELINE_ROWSKIPPEDDELETES = "replicate.rows.skippeddeletes";
	public static final String TX_INFO_REPLICATE_BASELINE_TIMESPENT = "replicate.rows.timespent";

	private Properties props;
	private String transactionID;
	private String localChannel;
	/**
	 * The timestamp pattern is year, month and day, an underscore, then hours, minutes, seconds
	 * and milliseconds, all as digits.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");

	public TransactionManager(String localChannel) throws Exception
	{
		// The id comes from the clock, so two managers created in the same millisecond get the
		// same id.
		transactionID = "tx-" + System.currentTimeMillis();
		this.localChannel = localChannel;
		// props is still null here, so getProperties performs the one-time load from disk.
		props = getProperties();
	}

	public String getTransactionID()
	{
		return transactionID;
	}

	/**
	 * Initialize a new transaction
	 *
	 * @param throwOnPreviousError
	 *            Set to TRUE to ensure that the previous transaction did not fail/crash
	 */
	public void initialize(boolean throwOnPreviousError) throws Exception
	{
		if (throwOnPreviousError)
		{
			String action = props.getProperty(KEY_TX_ACTION, TX_ACTION_NONE);
			// Only clearAction or clearTxStates removes a stored action, so one still present
			// means the previous run stopped between setActionAndState and clearAction.
			if (!action.equals(TX_ACTION_NONE))
				Replicator.getInstance(localChannel).deactivateAndThrow("Previous transaction failed. Please see "
						+ localChannel + ".tx.properties for more information");
		}
		// This resets the id, the action and all seven step states before recording the new id and
		// start time. These are two separate flushes, so the file briefly holds the reset state
		// without an id.
		clearTxStates();

		props.setProperty(KEY_TX_ID, transactionID);
		String strDate = sdf.format(new Date(System.currentTimeMillis()));
		props.setProperty(KEY_TX_START, strDate);
		flush();
	}

	public void clearAction() throws Exception
	{
		props.setProperty(KEY_TX_ACTION, TX_ACTION_NONE);
		flush();
	}

	public void setActionAndState(String stateName, String txState) throws Exception
	{
		props.setProperty(KEY_TX_ACTION, stateName);
		// The step name is also the key of its own state:
		// setActionAndState(TX_ACTION_CHANGELOG_SEND, TX_STATE_STARTED) stores
		// changelog.send=started and tx.action=changelog.send.
		props.setProperty(stateName, txState);
		flush();
	}

	public void setPropertyValue(String propName, String value) throws Exception
	{
		props.setProperty(propName, value);
		flush();
	}

	private void flush() throws Exception
	{
		String strDate = sdf.format(new Date(System.currentTimeMillis()));
		props.setProperty(KEY_LAST_FLUSH, strDate);

		writeProperties();
	}

	private final void clearTxStates() throws Exception
	{
		props.setProperty(KEY_TX_ID, "");
		props.setProperty(KEY_TX_ACTION, "");

		props.setProperty(TX_ACTION_REPLICATE_BASELINE_CREATE, TX_STATE_NONE);
		props.setProperty(TX_ACTION_DB_APPLY_CHANGELOG, TX_STATE_NONE);
		props.setProperty(TX_ACTION_CHANGELOG_SEND, TX_STATE_NONE);
		props.setProperty(TX_ACTION_CHANGELOG_SEND_COMPRESS, TX_STATE_NONE);
		props.setProperty(TX_ACTION_APPLY_BASELINE_COPY, TX_STATE_NONE);
		props.setProperty(TX_ACTION_APPLY_BASELINE_COMMIT, TX_STATE_NONE);
		props.setProperty(TX_ACTION_APPLY_BASELINE_ROLLBACK, TX_STATE_NONE);
		flush();
	}

	public boolean hasErrors()
	{
		// Only the seven step keys that clearTxStates resets are checked, and a missing key never
		// counts as failed.
		return props.getProperty(TX_ACTION_REPLICATE_BASELINE_CREATE, "").equals(TX_STATE_FAILED)
				|| props.getProperty(TX_ACTION_DB_APPLY_CHANGELOG, "").equals(TX_STATE_FAILED)
				|| props.getProperty(TX_ACTION_CHANGELOG_SEND, "").equals(TX_STATE_FAILED)
				|| props.getProperty(TX_ACTION_CHANGELOG_SEND_COMPRESS, "").equals(TX_STATE_FAILED)
				|| props.getProperty(TX_ACTION_APPLY_BASELINE_COPY, "").equals(TX_STATE_FAILED)
				|| props.getProperty(TX_ACTION_APPLY_BASELINE_COMMIT, "").equals(TX_STATE_FAILED)
				|| props.getProperty(TX_ACTION_APPLY_BASELINE_ROLLBACK, "").equals(TX_STATE_FAILED);
	}

	public Properties getProperties() throws Exception
	{
		// Loads at most once per instance; later calls return the cached object without rereading
		// the file.
		if (props == null)
		{
			props = new Properties();
			String propFilename = Replicator.getBaseDirectory() + "channels" + "/" + localChannel + ".tx.properties";
			if (new File(propFilename).exists())
			{
				FileInputStream inputStream = new FileInputStream(propFilename);
				try
				{
					props.load(inputStream);
				}
				finally
				{
					inputStream.close();
				}
			} else
			{
				new File(propFilename).createNewFile();
			}
		}
		return props;
	}

	protected void writeProperties() throws Exception
	{
		// Makes up to three attempts, 250 ms apart. If the first two throw IOException and the
		// third succeeds, the file is written once after 500 ms of waiting; a third failure
		// rethrows the IOException.
		int MAX_RETRIES = 3;
		for (int i = 0; i < MAX_RETRIES; i++)
		{
			try
			{
				String propFilename = Replicator.getBaseDirectory() + "channels" + "/" + localChannel + ".tx.properties";
				// FileOutputStream truncates the file, so each flush replaces it with the full
				// current property set.
				FileOutputStream fos = new FileOutputStream(propFilename);
				try
				{
					props.store(fos, null);
				}
				finally
				{
					fos.close();
				}
				break;
			}
			catch (IOException e)
			{
				if ((i + 1) >= MAX_RETRIES)
					throw e;
				
				Thread.sleep(250);
			}
		}
	}
}
