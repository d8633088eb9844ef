package calrarix.keyreplicator.util;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import calrarix.keyreplicator.core.Replicator;

import org.apache.commons.io.output.ByteArrayOutputStream;

/**
 * Contains methods for computing hashes of rows.
 * <p>
 * This class converts dates to Strings in the format "yyyyMMddHHmmssSSS" before hashing, so that hashes can be compared across
 * databases and platforms.
 * 
 * 
 */
public class RowHasher {

    private SimpleDateFormat timestampFormat;
    private Calendar calendar;

    /**
     * Constructor
     */
    public RowHasher() {
        timestampFormat  = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        calendar = Calendar.getInstance();
    }

    private void appendObjToBuffer(ByteArrayOutputStream byteArray, InputStream is, Object obj) throws Exception {

        byteArray.write(0xff);// start-mark
        if (obj == null) {
            byteArray.write(0x00); // explicit no value
        } else if (Clob.class.isAssignableFrom(obj.getClass())) {
            // explicit string conversion of CLOBs
            obj = ((Clob) obj).getSubString(1L, (int) ((Clob) obj).length());
            byteArray.write(obj.toString().getBytes("UTF-8"));
        } else if (Date.class.isAssignableFrom(obj.getClass())) {

            // dates are hashed in their string form
            byteArray.write((timestampFormat.format(obj)).getBytes());
        } else if (Blob.class.isAssignableFrom(obj.getClass())) {
            appendStreamToBuffer(byteArray, is);
        } else if (byte[].class.isAssignableFrom(obj.getClass())) {
            appendStreamToBuffer(byteArray, is);

        } else {
            byteArray.write(obj.toString().getBytes("UTF-8"));
        }

    }

    // transfers bytes from an input stream to an output stream.
    private void appendStreamToBuffer(ByteArrayOutputStream byteArray, InputStream is) throws IOException {
        byte[] buffer = new byte[1];
        while (is.read(buffer) > 0) {
            byteArray.write(buffer);
        }
    }

	/**
	 * Computes the MD5 of the columns in the given result row.
	 * 
	 * @param truncateDates true to truncate dates to second-precision before computing hash.
	 * @param rs the result set
	 * @param cols the columns to include in MD5
	 * @return a byte array
	 * @throws Exception if an exception occurs
	 */
	public final byte[] computeMD5(boolean truncateDates, ResultSet rs, String[] cols) throws Exception {

		ByteArrayOutputStream byteArray = new ByteArrayOutputStream(2048);

		for (String col : cols) {

			Object obj = null;
			try {
				obj = rs.getObject(col);
			} catch (SQLException ex) {
				if (Replicator.isCompareMode()) {
					// when comparing, columns that cannot be read are skipped.
					continue;
				} else {
					throw ex;
				}
			}

			InputStream is = null;

			// trim trailing whitespace from strings, truncate dates if requested and read binary columns as streams.
			if (obj != null) {

				Class valueType = obj.getClass();

				if (truncateDates && Date.class.isAssignableFrom(valueType)) {
					// remove milliseconds from dates in the hash when computing rows for comparison
					calendar.setTime((Date) obj);
					calendar.set(Calendar.MILLISECOND, 0);
					obj = calendar.getTime();

				} else if (Blob.class.isAssignableFrom(valueType) || valueType.equals(byte[].class)) {
					is = rs.getBinaryStream(col);
				} else if (String.class.isAssignableFrom(valueType)) {

					obj = Util.trimTrailingSpaces((String) obj);
				}
			}

			appendObjToBuffer(byteArray, is, obj);
		}

		return Util.toMD5(byteArray.toByteArray());
	}
}
