/*
 * Runs a SQL script read from a Reader against one JDBC connection and reports results and script
 * errors through a SQLRunnerResult callback. runScript(Reader) wraps the script in dialect
 * statements: first it disables foreign-key checks and runs a pre-run statement, and last it runs
 * a post-run statement and re-enables the checks. The dialect configuration's multi-statement flag
 * decides whether the script runs as one batch or statement by statement. Both script paths call
 * onRunnerStart first and onCompleted last, even after an error. The statement-by-statement path
 * splits on a delimiter that DELIMITER lines can change, and the change stays in this instance.
 */
package com.ixdezo.analyzers.db;

import com.ixdezo.api.plugins.dialect.Dialect;
import com.ixdezo.domain.dialect.DialectConfig;
import com.ixdezo.gui.util.ClientUtil;

import java.io.LineNumberReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLRunner {

	// Private constants
	private static final String DELIMITER_LINE_REGEX = "(?i)DELIMITER.+";
	/**
	 * Splitting "DELIMITER $$" on this case-insensitive keyword gives ["", " $$"], so element 1,
	 * trimmed, is the new delimiter "$$".
	 */
	private static final String DELIMITER_LINE_SPLIT_REGEX = "(?i)DELIMITER";
	private static final String DEFAULT_DELIMITER = ";";

	/**
	 * Starts as ";" or the dialect's separator and is overwritten by DELIMITER lines, so a change
	 * made in one runScript call carries into the next call on the same instance.
	 */
	private String delimiter = DEFAULT_DELIMITER;
	/**
	 * Read only by the statement-by-statement path: false reports a failed statement and moves on,
	 * true ends the script at the first failure.
	 */
	private final boolean stopOnError;
	private final Connection connection;
	private SQLRunnerResult callback;
	private DialectConfig dialectConfig;
	private Dialect dialect;

	/**
	 * SQLRunner constructor
	 * 
	 * @param connection
	 *            An open connection
	 * @param callback
	 *            Callback interface on statement completed/error/etc.
	 * @param stopOnError
	 *            Should the script stop when an error is encountered?
	 * @param config
	 *            Dialect configuration, also supplies the statement separator
	 * @throws Exception 
	 */
	public SQLRunner(Connection connection, SQLRunnerResult callback, boolean stopOnError, DialectConfig config) throws Exception {

		// Check for null connection
		if (connection == null) {
			throw new RuntimeException("SqlRunner requires an SQL Connection");
		}

		this.connection = connection;
		this.callback = callback;
		this.stopOnError = stopOnError;
		this.dialectConfig = config;
		// Used only for the pre-run, post-run and foreign-key statements.
		this.dialect = Dialect.getDialect(dialectConfig);
		if (config != null) {
			this.delimiter = config.getStatementSeparator();
		}
	}

	/**
	 * Execute the given SQL script.
	 * 
	 * @param reader
	 *            The source of the SQL commands to execute.
	 * @throws Exception 
	 */
	public void runScript(Reader reader) throws Exception {
		// A failing pre-run statement propagates before the script and post-run steps run; script
		// errors are caught and reported, so the post-run steps still follow them.
		preRunScript(connection);
		// Multi-statement dialects get the whole script in one execute call, with no delimiter
		// splitting and no comment-line skipping.
		if(dialectConfig.getMultiStatementSupport()) {
			runScriptMultiple(connection, reader);
		} else {
			runScript(connection, reader);
		}
		postRunScript(connection);
	}
	
	private void preRunScript(Connection conn) throws Exception {
		// Errors from the disable statement are ignored, but errors from the pre-run statement
		// propagate.
		String disableStmt = dialect.getDisableForeignKeyChecksStatement();
		if(ClientUtil.isValidString(disableStmt)) {
			executeSql(conn, disableStmt, true);
		}
		executeSql(conn, dialect.getPreRunScriptStatement(), false);
	}
	
	private void postRunScript(Connection conn) throws Exception {
		// Reverse of preRunScript: the post-run statement runs first, then the re-enable runs with
		// its errors ignored.
		executeSql(conn, dialect.getPostRunScriptStatement(), false);
		String enableStmt = dialect.getEnableForeignKeyChecksStatement();
		if(ClientUtil.isValidString(enableStmt)) {
			executeSql(conn, enableStmt, true);
		}
	}
	
	private void executeSql(Connection conn, String stmtSql, boolean ignoreErrors) throws SQLException {
		// Dialect statements rejected by ClientUtil.isValidString are skipped without creating a
		// Statement.
		if (!ClientUtil.isValidString(stmtSql)) {
			return;
		}
		Statement stmt = conn.createStatement();
		try {
			stmt.execute(stmtSql);
		} catch(Throwable ex) {
			// Failures are swallowed only when ignoreErrors is true; the finally block closes the
			// statement either way and drops close errors.
			if(ignoreErrors == false) {
				throw ex;
			}
		} finally {
			try {
				stmt.close();
			} catch (Exception e) {
			}
		}
	}
	
	private void runScriptMultiple(Connection conn, Reader reader) throws Exception {
		Statement stmt = null;
		try {
			callback.onRunnerStart();

			// Lines are joined with "\n", so the driver receives the script text line for line.
			LineNumberReader lineReader = new LineNumberReader(reader);
			StringBuffer command = new StringBuffer();
			String line = null;
			while ((line = lineReader.readLine()) != null) {
				command.append(line).append("\n");
			}

			stmt = conn.createStatement();

			// Execute the whole script as one batch
			boolean hasResults = stmt.execute(command.toString());

			// Process each result set
			if (hasResults) {
				// Continues past update counts until no results remain.
				do {
					// Later iterations can land on update counts, for which getResultSet is null
					// and nothing is reported.
					ResultSet rs = stmt.getResultSet();
					if (rs != null) {
						this.callback.onStatementCompleted(conn, rs, command.toString(), "Result");
					}
				} while (stmt.getMoreResults() || stmt.getUpdateCount() != -1);
			} else {
				// If the first result is an update count, the report is the first 100 characters
				// of the script, plus "Updated: 3" for a count of 3; counts of 0 or -1 add no
				// line.
				String out = command.substring(0, Math.min(command.length(), 100)) + "\n";
				// Check for any updates
				int updateCount = stmt.getUpdateCount();
				if (updateCount > 0) {
					out += "Updated: " + updateCount + "\n";
				}
				out += "Executed commands successfully";
				
				// Notify callback
				this.callback.onStatementCompleted(out);
				// Walks the remaining results until getMoreResults is false and getUpdateCount is
				// -1, reporting each further result set.
				while (stmt.getMoreResults() || stmt.getUpdateCount() != -1) {
					ResultSet rs = stmt.getResultSet();
					if (rs != null) {
						this.callback.onStatementCompleted(conn, rs, command.toString(), "Result");
					}
				}
			}
		} catch (Exception e) {
			// Errors, including read errors from the Reader, are reported and not rethrown.
			this.callback.onError(e.toString());
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
				}
			}
			this.callback.onCompleted();
		}
	}
	
	private void runScript(Connection conn, Reader reader) throws Exception {
		// Null between statements and recreated by the next line read, so the error messages below
		// print null when no statement text is pending.
		StringBuffer command = null;

		try {
			this.callback.onRunnerStart();

			LineNumberReader lineReader = new LineNumberReader(reader);
			String line = null;
			// Counts statements handed to execute, including those that then fail.
			int commandsFound = 0;
			while ((line = lineReader.readLine()) != null) {
				if (command == null) {
					command = new StringBuffer();
				}
				String trimmedLine = line.trim();

				// A DELIMITER line switches delimiters, and the next line is processed as usual.
				if (trimmedLine.matches(DELIMITER_LINE_REGEX)) {
					// Example: "delimiter //" sets the delimiter to "//"; the line itself joins no
					// statement.
					delimiter = trimmedLine.split(DELIMITER_LINE_SPLIT_REGEX)[1].trim();
					continue;
				}

				// If line is a comment, don't process
				if (trimmedLine.startsWith("--") || trimmedLine.startsWith("//") || trimmedLine.startsWith("#")) {
				} else if (trimmedLine.toLowerCase().endsWith(delimiter)) {
					// DELIMITER lines switch delimiters before this point and never reach here.
					Pattern pattern = Pattern.compile(DELIMITER_LINE_REGEX);
					Matcher matcher = pattern.matcher(trimmedLine);
					if (matcher.matches()) {
						delimiter = trimmedLine.split(DELIMITER_LINE_SPLIT_REGEX)[1].trim();

						// Read next line
						line = lineReader.readLine();
						if (line == null) {
							break; // End of file
						}
						// We have our next line to process
						trimmedLine = line.trim();
					}

					// Drops the text from the last delimiter on: "WHERE id = 1;" with ";" appends
					// "WHERE id = 1" and a space.
					command.append(line.substring(0, line.lastIndexOf(delimiter)));
					command.append(" ");
					Statement stmt = null;
					ResultSet rs = null;
					try {
						commandsFound++;
						stmt = conn.createStatement();
						boolean hasResults = false;
						// With stopOnError, the SQLException leaves this try, the finally block
						// closes the statement, and the outer catch reports it and ends the loop.
						if (stopOnError) {
							hasResults = stmt.execute(command.toString());
						} else {
							try {
								hasResults = stmt.execute(command.toString());
							} catch (SQLException e) {
								e.fillInStackTrace();
								String err = "Error executing: " + command;
								err += e.toString();
								this.callback.onError(err);
								// The continue still runs the finally block below, and the null
								// command makes the next line start a new statement.
								command = null;
								continue;
							}
						}

						rs = stmt.getResultSet();

						// A result set goes to the four-argument callback with the command as both
						// command and message; anything else is reported as an update summary.
						if (hasResults && rs != null) {
							this.callback.onStatementCompleted(conn, rs, command.toString(), command.toString());
						} else {
							String out = command.substring(0, Math.min(command.length(), 100)) + "\n";
							// Check for any updates
							int updateCount = stmt.getUpdateCount();
							if (updateCount > 0) {
								out += "Updated: " + updateCount + "\n";
							}
							out += "Executed commands successfully";

							// Notify callback
							this.callback.onStatementCompleted(out);
						}

						command = null;
					} finally {
						// Close failures are reported through onError and do not stop the script.
						if (rs != null) {
							try {
								rs.close();
							} catch (Exception e) {
								String err = "Failed to close result: " + e.getMessage();
								this.callback.onError(err);
							}
						}
						if (stmt != null) {
							try {
								stmt.close();
							} catch (Exception e) {
								String err = "Failed to close statement: " + e.getMessage();
								this.callback.onError(err);
							}
						}
					}
				} else {
					// DELIMITER lines switch delimiters before this point and never reach here.
					Pattern pattern = Pattern.compile(DELIMITER_LINE_REGEX);
					Matcher matcher = pattern.matcher(trimmedLine);
					if (matcher.matches()) {
						delimiter = trimmedLine.split(DELIMITER_LINE_SPLIT_REGEX)[1].trim();

						// Read next line
						line = lineReader.readLine();
						if (line == null) {
							break; // End of file
						}
						// We have our next line to process
						trimmedLine = line.trim();
					}

					// Lines without the delimiter build up with one space between them, so a
					// statement spread over three lines runs as one line.
					command.append(line);
					command.append(" ");
				}
			}

			// Zero means no line ended with the delimiter, for example a script whose only
			// statement lacks ";"; text left in command is never executed.
			if (commandsFound == 0) {
				String err = "No commands found. Forgot delimiter?";
				this.callback.onError(err);
			}
		} catch (SQLException e) {
			// Reached when stopOnError lets a statement's SQLException escape; the message
			// includes the pending command text.
			String err = "SQL error executing command: " + command + "\n";
			err += e.getMessage();
			this.callback.onError(err);
		} catch (Exception e) {
			String err = "Error executing command: " + command + "\n";
			err += e.toString();
			this.callback.onError(err);
		} finally {
			this.callback.onCompleted();
		}
	}
}
