/*
 * Supplies column filters and table aliases for outbound changelogs from a channel's table
 * configuration. setChannelName must run first: it loads the channel and fills a map keyed by
 * lower-case table name, which getColumnFilter and transformTablename both read. Value
 * transformation and column or value injection all return null.
 */
package calrarix.keyreplicator.transformations;

import java.util.HashMap;
import java.util.List;

import calrarix.keyreplicator.core.Replicator;
import calrarix.keyreplicator.metadata.ColumnInfo;
import calrarix.keyreplicator.services.domainmodel.Channel;
import calrarix.keyreplicator.services.domainmodel.Table;

/**
 * 
 * Implements a changelog transformator allowing for column-filtering.
 * 
 * 
 */
public class ColumnFilteringTransformator implements IOutboundChangelogTransformation {

	/**
	 * Built by setChannelName; keys are lower-case table names.
	 */
	private HashMap<String, Table> tablesByName;

	/**
	 * (non-Javadoc)
	 * 
	 * @see calrarix.keyreplicator.transformations.IOutboundChangelogTransformation#getTransformationSupportFlags()
	 */
	public int getTransformationSupportFlags() {
		// Only column inclusion and table-name transformation are advertised, matching the methods
		// that return data.
		return SUPPORT_INCLUDECOLUMNS | SUPPORT_TRANSFORM_TABLENAME;
	}

	/**
	 * Pre-computes the tables of the given channel by their lower-case name.
	 * 
	 * @param channelName name of channel
	 */
	public void setChannelName(String channelName) {

		try {
			Channel channel = Replicator.getInstance(channelName).getChannelConfiguration().load();

			// pre-compute the channel information

			List<Table> tables = channel.getDb().getTables();

			// Each call builds a fresh map, so calling again with another channel replaces the old
			// lookups.
			tablesByName = new HashMap<String, Table>();
			for (Table table : tables) {
				// Names differing only in case share one key, and the later table wins.
				tablesByName.put(table.getTableName().toLowerCase(), table);
			}
		} catch (Exception e) {
			// Any failure, including a channel that cannot be loaded, becomes an unchecked
			// exception.
			throw new IllegalStateException("Could not load configuration of channel " + channelName, e);
		}
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see calrarix.keyreplicator.transformations.IOutboundChangelogTransformation#getColumnFilter(java.lang.String)
	 */
	public String[] getColumnFilter(String tableName) {

		String[] columns = null;

		// Lower-casing makes the lookup case-insensitive, so "Orders" finds a table configured as
		// "ORDERS"; the table must be in the channel's configuration.
		Table table = tablesByName.get(tableName.toLowerCase());

		String cols = table.getIncludedColumns();
		if ((cols != null) && (cols.trim().length() > 0)) {
			// Parts are not trimmed: "a, b" gives "a" and " b".
			columns = cols.split(",");

		}

		// Null when includedColumns is null or blank.
		return columns;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * calrarix.keyreplicator.transformations.IOutboundChangelogTransformation#transformValue(java.lang.String,
	 * java.lang.String, java.lang.Object)
	 */
	public Object transformValue(String tableName, String columnName, Object value) {

		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * calrarix.keyreplicator.transformations.IOutboundChangelogTransformation#transformTablename(java.lang.String)
	 */
	public String transformTablename(String tableName) {

		String alias = tableName;

		Table table = tablesByName.get(tableName.toLowerCase());

		// A blank alias is ignored and the original name is kept; a non-blank alias is returned
		// untrimmed.
		if ((table.getAlias() != null) && (table.getAlias().trim().length() > 0)) {
			alias = table.getAlias();
		}
		return alias;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * calrarix.keyreplicator.transformations.IOutboundChangelogTransformation#injectColumns(java.lang.String)
	 */
	public ColumnInfo[] injectColumns(String tableName) {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * calrarix.keyreplicator.transformations.IOutboundChangelogTransformation#injectValues(java.lang.String, java.lang.Object[],
	 * java.lang.Object[])
	 */
	public Object[] injectValues(String tableName, Object[] columns, Object[] rowValues) {
		return null;
	}

}
