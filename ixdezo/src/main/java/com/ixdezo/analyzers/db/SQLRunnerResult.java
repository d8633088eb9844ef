package com.ixdezo.analyzers.db;

import java.sql.Connection;
import java.sql.ResultSet;

/**
 * Receives SQLRunner progress. onRunnerStart comes before any statement runs, and onCompleted is
 * always called last, even after errors, because it runs in a finally block.
 */
public interface SQLRunnerResult {

	/**
	 * Called when this reader has started
	 */
	public void onRunnerStart();

	/**
	 * Called when all commands have completed execution.
	 */
	public void onCompleted();

	/**
	 * Called when the executed command results in a result.
	 * 
	 * @param conn The current database connection
	 * @param rs The current result set assoicated with the given command.
	 * @param command The command executed.
	 * @param message Friendly message, including useful tips about what happened.
	 * @return True if should continue, False otherwise.
	 */
	public boolean onStatementCompleted(Connection conn, ResultSet rs, String command, String message);

	/**
	 * Called when the executed command results in an update.
	 * 
	 * @param message Friendly message, including useful tips about what happened.
	 * @return True if should continue, False otherwise.
	 */
	public boolean onStatementCompleted(String message);

	/**
	 * Called when the executed command results in an error.
	 * 
	 * @param error The error that occurred.
	 */
	public void onError(String error);


}
