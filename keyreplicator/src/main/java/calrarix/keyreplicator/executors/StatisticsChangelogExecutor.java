/*
 * Tallies changelog items per table and action without touching a database. It prints each
 * changelog's path before processing and DONE or FAILED after. The transaction methods do nothing,
 * and doDeleteChangelog returns false, so changelog files are kept. Tallies accumulate across all
 * changelogs given to the same instance until dumpStatistics prints them sorted by table name.
 */
package calrarix.keyreplicator.executors;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.SortedSet;
import java.util.TreeSet;

import calrarix.keyreplicator.core.Constants;

/**
 * Implementation of the {@link IChangelogExecutor} that processes
 * the changelog and outputs a statistics of the changes present in the 
 * changelog.
 */

public class StatisticsChangelogExecutor implements IChangelogExecutor, Constants {


	private class TableStatistics {

		String tableName;
		int inserts;
		int updates;
		int deletes;

		public TableStatistics(String tableName) {
			this.tableName = tableName;
			deletes = 0;
			updates = 0;
			inserts = 0;
		}

		public int getTotal() {
			return inserts + updates + deletes;
		}

		public String getTableName() {
			return tableName;
		}


		public void setTableName(String tableName) {
			this.tableName = tableName;
		}


		public int getInserts() {
			return inserts;
		}


		public void setInserts(int inserts) {
			this.inserts = inserts;
		}


		public int getUpdates() {
			return updates;
		}


		public void setUpdates(int updates) {
			this.updates = updates;
		}


		public int getDeletes() {
			return deletes;
		}


		public void setDeletes(int deletes) {
			this.deletes = deletes;
		}
	}

	/**
	 * Keyed by the exact table name, so names differing only in case are tallied separately.
	 */
	HashMap<String, TableStatistics> perTable = new HashMap<String, TableStatistics>();

	private static final String PARAM_REPLACE = "PARAM_REPLACE";

	@Override
	public void startTransaction() throws Exception {

	}

	@Override
	public void commitTransaction() throws Exception {
	}

	@Override
	public void rollbackTransaction() throws Exception {
	}

	@Override
	public void onBeforeExecution(File changelog) throws Exception {
		System.out.println(changelog.getPath() + ":");
	}

	@Override
	public void onAfterExecution(boolean success) throws Exception {
		if (success)
			System.out.println("--------DONE--------");
		else
			System.out.println("-------FAILED-------");
	}

	@Override
	public void execute(String sql, int action, String tableName, ArrayList<Object> pKeys,
			ArrayList<Integer> sqlPkeyTypes,
			ArrayList<Object> sqlParams,
			ArrayList<Integer> sqlTypes,
			byte[] md5val) throws Exception {

		// An entry is created on first sight even for an action outside insert, update and delete,
		// which then shows all zeros.
		TableStatistics stat = perTable.get(tableName);
		if (stat==null) {
			stat = new TableStatistics(tableName);
			perTable.put(tableName, stat);
		}
		if (action==CHANGELOG_ACTION_DELETE) {
			stat.deletes++;
		}
		else if (action==CHANGELOG_ACTION_INSERT) {
			stat.inserts++;
		}
		else if (action==CHANGELOG_ACTION_UPDATE) {
			stat.updates++;
		}
	}

	@Override
	public boolean doDeleteChangelog() {
		return false;
	}

	public void dumpStatistics() {
		// The TreeSet orders the output alphabetically by table name.
		SortedSet<String> keys = new TreeSet<String>(perTable.keySet());
		for (String key : keys) {
			TableStatistics stat = perTable.get(key);
			System.out.println("========================================");
			System.out.println(stat.getTableName());
			System.out.println("========================================");
			System.out.println("   INSERTS: " + stat.inserts);
			System.out.println("   UPDATES: " + stat.updates);
			System.out.println("   DELETES: " + stat.deletes);
			System.out.println("");
		}
	}

}
