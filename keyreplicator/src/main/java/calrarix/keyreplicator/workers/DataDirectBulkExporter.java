package calrarix.keyreplicator.workers;

import com.ddtek.jdbc.extensions.DDBulkLoad;
import com.ddtek.jdbc.extensions.DDBulkLoadFactory;

import java.sql.Connection;
import java.sql.DriverManager;

/**
 * Standalone program that exports the Person table to a CSV file through the driver's bulk-load
 * extension; not a queued worker.
 */
public class DataDirectBulkExporter  {

	public static void main(String[] args) throws Exception {
		new DataDirectBulkExporter().export();
	}

	public void export() throws Exception {
		// Create a connection to the database
		Connection con = DriverManager
				.getConnection("jdbc:datadirect:sybase://db.example:4100;DatabaseName=DSP;User=sa;Password=<password>");
		try {
		
		// Create the bulk copy object
		DDBulkLoad bulkLoad = DDBulkLoadFactory.getInstance(con);

		// Set the name of the database table that will receive the data
		bulkLoad.setTableName("Person");
		
		// Relative path, resolved against the working directory.
		bulkLoad.export("person.csv");

		} finally {
			// Close the database connection
			con.close();
		}
	}

}
