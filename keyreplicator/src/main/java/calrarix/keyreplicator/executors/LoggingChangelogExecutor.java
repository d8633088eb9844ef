/*
 * Prints each changelog entry to standard output for debugging, with no database or baseline work.
 * onBeforeExecution prints the file path. execute prints the SQL with its parameters filled in,
 * then the MD5 and the primary keys. onAfterExecution prints a DONE or FAILED line. The
 * transaction hooks are empty, and changelogs are kept.
 */
package calrarix.keyreplicator.executors;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;

import calrarix.keyreplicator.core.Constants;
import calrarix.keyreplicator.util.Util;

/**
 * This is a sample changelog processor that just prints out changelog entries. It does not do any database updates or
 * baseline updates.
 * 
 */
public class LoggingChangelogExecutor implements IChangelogExecutor, Constants
{
	private static final String PARAM_REPLACE = "PARAM_REPLACE";

	public void startTransaction() throws Exception
	{

	}

	public void commitTransaction() throws Exception
	{

	}

	public void rollbackTransaction() throws Exception
	{
	}

	public void onBeforeExecution(File file) throws Exception
	{
		System.out.println(file.getPath() + ":");
	}

	public void onAfterExecution(boolean success) throws Exception
	{
		if (success)
			System.out.println("--------DONE--------");
		else
			System.out.println("-------FAILED-------");
	}

	public void execute(String sql, int action, String tablename,
			ArrayList<Object> pkeys, ArrayList<Integer> pkeyTypes,
			ArrayList<Object> sqlParams, ArrayList<Integer> sqlTypes,
			byte[] md5val) throws Exception
	{
		String sqlDump = sql.toString();
		// Each ? becomes the marker, then the markers are filled left to right with
		// Util.objectToDebugString of each parameter.
		sqlDump = sqlDump.replaceAll("\\?", PARAM_REPLACE);

		for (int j = 0; j < sqlParams.size(); j++)
		{
			sqlDump = sqlDump.replaceFirst(PARAM_REPLACE,
					Matcher.quoteReplacement(Util.objectToDebugString(sqlParams.get(j))));
		}

		System.out.print("EXECUTE: " + sqlDump.toString() + ", MD5=");
		// action 3 carries no md5
		if (action == CHANGELOG_ACTION_DELETE)
		{
			System.out.print("(no md5, delete)");
		} else
		{
			for (int i = 0; i < md5val.length; i++)
			{
				// %x adds no padding, so byte 10 prints a and -1 prints ff. A comma follows every
				// byte, including the last.
				System.out.printf("%x", md5val[i]);
				System.out.print(',');
			}
		}
		System.out.print(" PKEYS=");
		for (int i = 0; i < pkeys.size(); i++)
		{
			Object obj = pkeys.get(i);
			System.out.print(Util.objectToDebugString(obj));
			// println ends the line after each separating comma, so every key after the first
			// starts on a new line.
			if (i+1 < pkeys.size())
				System.out.println(",");
		}

		System.out.println("");
	}

	public boolean doDeleteChangelog()
	{
		return false;
	}
}
