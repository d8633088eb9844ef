/*
 * Static helpers for replication: debug formatting and string checks, null-to-default conversions,
 * MD5 digests and hex text, JDBC parameter binding and mapping SQL types to Java classes, key
 * normalisation and comparison, and listing a channel directory's files. convertKey is the shared
 * rule for key order. comparePKeys applies it to each key column, and main uses it as a TreeSet
 * comparator to show that strings sort without regard to case.
 */
package calrarix.keyreplicator.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.sql.Array;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeSet;

import calrarix.keyreplicator.core.Constants;
import calrarix.keyreplicator.core.Replicator;

public class Util implements Constants {
	
    public static String objectToDebugString(Object obj) {

        String res = "<null>";
        
        if (obj != null) {
        	
            // Strings and any Date subclass, such as java.sql.Timestamp, are quoted, e.g. 'abc';
            // numbers and other objects print bare.
            if (obj.getClass().equals(String.class) || Date.class.isAssignableFrom(obj.getClass())) {
                res = "'" + obj.toString() + "'";
            }
            else {
                res = obj.toString();
            }
        }
        return res;
    }
    
    public static String trimTrailingSpaces(String in) {

        if (in != null) {
        	
            int length = in.length();
            char[] val = in.toCharArray();
            int st = 0;

            // Trailing characters up to and including ' ' are dropped, so tabs and control
            // characters go too, while leading ones stay. "ab \t" becomes "ab", an all-blank
            // string becomes "", and a string with nothing to trim comes back as the same
            // instance.
            while ((st < length) && (val[length - 1] <= ' ')) {
            	
            	length--;
            }

            String out = ((length < in.length()) ? in.substring(st, length) : in);

            return out;
        }
        else {

            return null;
        }
    }    
	
	public static boolean hasValue(String val) {

		// Text made only of whitespace counts as having no value.
		return ((val != null) && (val.trim().length() > 0));
	}
	
	public static boolean convert(Boolean val, boolean defaultValue) {
		
		return (val == null ? defaultValue : val.booleanValue());
	}	
	
	public static String convert(String val, String defaultValue) {
		
		return (val == null ? defaultValue : val);
	}

	public static int convert(Integer val, int defaultValue) {
		
		return (val == null ? defaultValue : val.intValue());
	}	
	
	
	public static String createKey(String template, String replaceWith){
		
		// Only the first '#' is replaced, so "t_#_#" with "7" gives "t_7_#". replaceWith is a
		// regex replacement string, so a dollar sign or backslash in it is treated specially.
		return template.replaceFirst("#", replaceWith);
		
	}		
	
	public static byte[] toMD5(String input) throws Exception {

		// getBytes uses the platform default charset, so the same text can hash differently where
		// the defaults differ.
		return Util.toMD5(input.getBytes());
	}

	public static byte[] toMD5(byte[] input) throws Exception {

		MessageDigest algorithm = MessageDigest.getInstance("MD5");

		algorithm.reset();
		algorithm.update(input);

		byte[] messageDigest = algorithm.digest();

		if (messageDigest.length != MESSAGE_DIGEST_BYTELEN) {
			throw new Exception("Invalid MD5 length in 'toMD5'");
		}

		return messageDigest;
	}

	public static String toHexString(byte[] bytes) {

		// Signum 1 reads the bytes as a positive number, so a set high bit gives no minus sign.
		// toString drops leading zeros, and one zero is added when the digit count is odd: {0x0A}
		// gives "a", then "0a".
		BigInteger bi = new BigInteger(1, bytes);
		String result = bi.toString(16);

		if (result.length() % 2 != 0) {

			return "0" + result;
		}
		else {

			return result;
		}
	}

	public static String getVersion() {

		return "1.0.51";
	}

	// Binds a value to the statement: null, byte arrays as binary streams, java.util.Date as java.sql.Date
	public static void setObjectOrNull(PreparedStatement stmt, int index, Object obj, int sqlType) throws SQLException {

		if (obj == null) {

			stmt.setNull(index, sqlType);
		} 
		else if (obj.getClass().equals(byte[].class)) {

			byte[] bytes = (byte[]) obj;
			
			ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
			
			// The array length is passed so the driver reads exactly that many bytes from the
			// stream.
			stmt.setBinaryStream(index, bis, bytes.length);
		}
		else {

			// Only an exact java.util.Date is converted; subclasses such as Timestamp fail the
			// equals test and go to setObject unchanged.
			if (obj.getClass().equals(Date.class)) {

				obj = new java.sql.Date(((Date) obj).getTime());
			}

			stmt.setObject(index, obj);
		}
	}
	
	public static Class getJavaType(int sqlDataType) { 
		
		// Type codes with no branch below, such as OTHER, leave this null. TINYINT and SMALLINT
		// widen to Integer, and FLOAT maps to Double while REAL maps to Float.
		Class res = null; 
		
		if (Types.CHAR == sqlDataType) { 
			res = String.class; 
		} 
		else if (Types.VARCHAR == sqlDataType) { 
			res = String.class; 
		} 
		else if (Types.NUMERIC == sqlDataType) { 
			res = BigDecimal.class; 
		} 
		else if (Types.DECIMAL == sqlDataType) { 
			res = BigDecimal.class; 
		} 
		else if (Types.DATE == sqlDataType) { 
			res = java.sql.Date.class; 
		} 
		else if (Types.TIME == sqlDataType) { 
			res = Time.class; 
		} 
		else if (Types.TIMESTAMP == sqlDataType) { 
			res = Timestamp.class; 
		} 
		else if (Types.BOOLEAN == sqlDataType) { 
			res = Boolean.class; 
		} 
		else if (Types.TINYINT == sqlDataType) { 
			res = Integer.class; 
		} 
		else if (Types.SMALLINT == sqlDataType) { 
			res = Integer.class; 
		} 
		else if (Types.INTEGER == sqlDataType) { 
			res = Integer.class; 
		} 
		else if (Types.BIGINT == sqlDataType) { 
			res = Long.class; 
		} 
		else if (Types.REAL == sqlDataType) { 
			res = Float.class; 
		} 
		else if (Types.FLOAT == sqlDataType) { 
			res = Double.class; 
		} 
		else if (Types.DOUBLE == sqlDataType) { 
			res = Double.class; 
		} 
		else if (Types.BINARY == sqlDataType) { 
			res = byte[].class; 
		} 
		else if (Types.BIT == sqlDataType) { 
			res = Boolean.class; 
		} 
		else if (Types.VARBINARY == sqlDataType) { 
			res = byte[].class; 
		} 
		else if (Types.LONGVARBINARY == sqlDataType) { 
			res = byte[].class; 
		} 
		else if (Types.CLOB == sqlDataType) { 
			res = String.class;
		} 
		else if (Types.LONGVARCHAR == sqlDataType) { 
			res = String.class; 
		} 
		else if (Types.BLOB == sqlDataType) {
			res = byte[].class;
		} 
		else if (Types.ARRAY == sqlDataType) { 
			res = Array.class; 
		}

		return res; 
	}	
	
	public static Object convertKey(Object key){
		
		// Integral values of these types all become BigInteger, so Long 5 and Integer 5 compare
		// equal. A BigDecimal with a non-zero fraction makes toBigIntegerExact throw
		// ArithmeticException. Strings are upper-cased so they sort without regard to case, other
		// types pass unchanged, and a null key throws from getClass.
		if (key.getClass().equals(BigDecimal.class)){
			
			key = ((BigDecimal)key).toBigIntegerExact();
		}
		else if (key.getClass().equals(Long.class)){
			
			key = new BigDecimal(((Long)key)).toBigIntegerExact();
		}
		else if (key.getClass().equals(Integer.class)){
			
			key = new BigDecimal(((Integer)key)).toBigIntegerExact();
		}		
		else if (key.getClass().equals(Short.class)){
			
			key = new BigDecimal(((Short)key)).toBigIntegerExact();
		}
		else if (key.getClass().equals(String.class)){
			key = ((String)key).toUpperCase();
		}
		return key;
	}
	
	public static void main(String[] args) {

		// The comparator sorts through convertKey, so the loop prints Abc, ELTH, eMedkod, EMSA,
		// because "ELTH" < "EMEDKOD" < "EMSA". Strings that differ only in case count as one
		// entry.
		TreeSet<Comparable> x = new TreeSet<Comparable>(new Comparator<Comparable>() {
			@Override
			public int compare(Comparable s, Comparable s1) {

				return ((Comparable)Util.convertKey(s)).compareTo(Util.convertKey(s1));
			}
		});
		
		x.add("ELTH");
		x.add("EMSA");
		x.add("Abc");
		x.add("eMedkod");
		
		
		Iterator iterator = x.iterator();
		
		while (iterator.hasNext()){
			
			Comparable next = (Comparable) iterator.next();
			
			System.out.println("VAL:" + next);
		}
		
		// A raw compareTo is shown for contrast: 'E' (69) minus 'e' (101) prints -32, a result
		// decided by case alone.
		System.out.println("RES: " +"ELTH".compareTo("eMedkod"));

	}
	
	
	public static int comparePKeys(ArrayList<Object> arrPkeyCurr, ArrayList<Object> arrPkeyBaseline) throws Exception {
		
		int pkeyComparison = 0;
		
		// The current key must have at least one column, and both lists must have the same column
		// count.
		if (arrPkeyCurr.size() < 1 || arrPkeyBaseline.size() < 0 || 
				arrPkeyCurr.size() != arrPkeyBaseline.size()){ 
			
			throw new Exception("Incompatible primary key column count detected");
		}
		
        // Columns are compared in order and the first non-zero result wins. For example, [1L,
        // "abc"] against [1, "ABD"] gives 0 on the first column and a negative value on the
        // second. Only the sign of the result carries meaning.
        for (int pkeyIdx = 0; pkeyIdx < arrPkeyCurr.size(); pkeyIdx++) {

            Object currKey 		= arrPkeyCurr.get(pkeyIdx);
            Object baselineKey 	= arrPkeyBaseline.get(pkeyIdx);
            
            currKey = convertKey(currKey);
            baselineKey = convertKey(baselineKey);
            
            // Throws if not comparable
            pkeyComparison = ((Comparable)currKey).compareTo(baselineKey);
            
            // Get out on first difference
            if (pkeyComparison != 0){
            	break;
            }
        }
        return pkeyComparison;
		
	}
	
	
	public static File[] getChannelDirectoryFiles(String localChannel, String subDirectory, final String extension) {
		
		// The base directory string is joined directly to "replication", so it must end with a
		// separator for the path to sit inside it.
		File directory = new File(Replicator.getBaseDirectory() + 	"replication" + "/" + localChannel + "/" + subDirectory);
		File[] files = new File[0]; 
		
		
		if (directory.exists() && directory.isDirectory()){
			
			// Only regular files whose names end with extension are kept, matched
			// case-sensitively; subdirectories are skipped.
			files = directory.listFiles(new FilenameFilter() {
				
				@Override
				public boolean accept(File parentDir, String fileName) {
					
					boolean include = (
							(new File(parentDir.getAbsolutePath() + "/" + fileName)).isFile()) && 
							fileName.endsWith(extension);

					return include;
				}
			});
			
		}
		
		// Files come back in lexicographic name order, so "10.x" sorts before "9.x". A missing
		// directory returns the empty array.
		Arrays.sort(files, new Comparator<File>() {
			
			@Override
			public int compare(File file1, File file2) {

				return file1.getName().compareTo(file2.getName());
			}
		});
		
		return files;
		
	}
	
}
