package calrarix.keyreplicator.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.Calendar;

import calrarix.keyreplicator.core.Constants;

import org.apache.commons.io.output.ByteArrayOutputStream;

/**
 * Contains helper methods for type conversion in output. These methods will only throw if the method call is done in an incorrect
 * fashion (or the underlying jdbc driver used is not implemented correctly).
 * 
 */
public class IOHelper implements Constants {
	private Calendar calendar;
	private boolean truncateDate;

	/**
	 * Constructor.
	 */
	public IOHelper() {
		this.truncateDate = false;
		this.calendar = null;
	}

	/**
	 * Constructor.
	 * 
	 * @param truncateDate true to truncate the milliseconds of dates
	 */
	public IOHelper(boolean truncateDate) {
		this.calendar = Calendar.getInstance();
		this.truncateDate = truncateDate;
	}

	/**
	 * Returns the available bytes.
	 * 
	 * @param dis input stream to inspect.
	 * @return the available bytes.
	 * @throws IOException if an exception occurs
	 */
	public int available(DataInputStream dis) throws IOException {
		return dis.available();
	}

	/**
	 * Reads and validates that the marker of the end of an entry exists at the head of the DataInputStream.
	 * 
	 * @param dis the data input stream
	 * @throws Exception if the marker is not matched
	 */
	public void readEntryTerminator(DataInputStream dis) throws Exception {
		int marker = dis.readInt();
		if (marker != CHANGELOG_ENTRY_TERMINATOR) {
			throw new Exception("Invalid safety marker");
		}
	}

	/**
	 * Reads and validates that the marker of the start of an new entry exists at the head of the DataInputStream.
	 * 
	 * @param dis the data input stream
	 * @throws Exception if the marker is not matched
	 */
	public void readSafetyMarker(DataInputStream dis) throws Exception {
		int marker = dis.readInt();
		if (marker != CHANGELOG_SAFETY_MARKER) {
			throw new Exception("Invalid safety marker");
		}
	}
	
	/**
	 * Reads a safety marker from the stream to assert that the read is alright. This method should be used with caution when
	 * extracting binary data since it is possible to have 01011110b present in some data.
	 * 
	 * @param dis the stream from which to read the marker.
	 * @throws Exception if the marker is not met.
	 */
	public void readSafetyMarkerChar(DataInputStream dis) throws Exception {
		char marker = dis.readChar();
		if (marker != BASELINE_SAFETY_MARKER_CHAR) {
			throw new Exception("Invalid safety marker character");
		}
	}

	/**
	 * Writes a safety marker to an output stream. This method should be used with caution when extracting binary data since it is
	 * possible to have 01011110b present in some data.
	 * 
	 * @param dos the stream to write to
	 * @throws Exception if an exception occurs
	 */
	public void writeSafetyMarkerChar(DataOutputStream dos) throws Exception {
		dos.writeChar(BASELINE_SAFETY_MARKER_CHAR);
	}

	/**
	 * Reads a safety marker from the stream to assert that the read is alright. This method should be used with caution when
	 * extracting binary data since it is possible to have 00001010b present in some data.
	 * 
	 * @param dis the stream from which to read the marker.
	 * @throws Exception if the marker is not met.
	 */
	public void readRowMarkerChar(DataInputStream dis) throws Exception {
		char marker = dis.readChar();
		if (marker != BASELINE_ROW_MARKER_CHAR) {
			throw new Exception("Invalid row marker character");
		}
	}

	/**
	 * Writes a safety marker to an output stream. This method should be used with caution when extracting binary data since it is
	 * possible to have 00001010b present in some data.
	 * 
	 * @param dos the stream to write to
	 * @throws Exception if an exception occurs
	 */
	public void writeRowMarkerChar(DataOutputStream dos) throws Exception {
		dos.writeChar(BASELINE_ROW_MARKER_CHAR);
	}

	/**
	 * Writes the MD5 hash to an output stream.
	 * 
	 * @param dos the stream to write to
	 * @param hash the hash
	 * @throws Exception if an exception occurs
	 */
	public void writeMD5(DataOutputStream dos, byte[] hash) throws Exception {
		if (hash.length != MESSAGE_DIGEST_BYTELEN) {
			throw new Exception("Invalid MD5 value");
		}
		dos.write(hash);
	}

	/**
	 * Reads the MD5 hash from a stream.
	 * 
	 * @param dis the stream to read from
	 * @param md5 an array to populate
	 * @throws Exception if an exception occurs
	 */
	public void readMD5(DataInputStream dis, byte[] md5) throws Exception {
		if (md5 == null) {
			md5 = new byte[MESSAGE_DIGEST_BYTELEN];
		}
		dis.readFully(md5, 0, MESSAGE_DIGEST_BYTELEN);
	}

	/**
	 * Writes a string to a stream preceded by the 4-byte signed length of its UTF-8 bytes in big-endian format.
	 * 
	 * @param dos the stream to write to
	 * @param string the string to write
	 * @throws IOException if an exception occurs
	 */
	public void writeLenPrefixedString(DataOutputStream dos, String string) throws IOException {

		if (string.length() > 0) {
			byte bytes[] = string.getBytes("UTF-8");
			dos.writeInt(bytes.length);
			dos.write(bytes);
		} else {
			dos.writeInt(0);
		}
	}

	/**
	 * Reads and returns a length-prefixed string in the stream
	 * 
	 * @param dis the stream to read from
	 * @return the string
	 * @throws IOException if an exception occurs
	 */
	public String readLenPrefixedString(DataInputStream dis) throws IOException {

		String val = "";
		int len = dis.readInt();
		if (len > 0) {
			byte bytes[] = readBytes(dis, len);
			val = new String(bytes, "UTF-8");
		}
		return val;
	}

	/**
	 * Reads exactly {@code len} bytes from a stream, growing the result as data arrives.
	 * 
	 * @param dis the stream to read from
	 * @param len the number of bytes to read
	 * @return the bytes read
	 * @throws IOException if the stream ends early or an exception occurs
	 */
	private byte[] readBytes(DataInputStream dis, int len) throws IOException {
		int chunkSize = Math.min(len, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = len;
		while (remaining > 0) {
			int n = dis.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * Reads an object from a stream based on its SQL-type.
	 * 
	 * @param sqlType the sql-type
	 * @param dis the stream to read from
	 * @return the object
	 * @throws Exception if an exception occurs
	 */
	public Object readObject(int sqlType, DataInputStream dis) throws Exception {

		Class targetType = Util.getJavaType(sqlType);
		Object res = null;

		byte isNull = dis.readByte();
		if (isNull != 1) {

			if (targetType.equals(String.class)) {
				res = readLenPrefixedString(dis);
			} else if (targetType.equals(Integer.class)) {
				res = dis.readInt();
			} else if (targetType.equals(Long.class)) {
				res = dis.readLong();
			} else if (targetType.equals(Timestamp.class)) {
				res = new Timestamp(dis.readLong());
			} else if (targetType.equals(Date.class)) {
				res = new Date(dis.readLong());
			} else if (targetType.equals(java.util.Date.class)) {
				res = new java.util.Date(dis.readLong());
			} else if (targetType.equals(BigDecimal.class)) {
				String val = readLenPrefixedString(dis);
				res = new BigDecimal(val);
			} else if (targetType.equals(Double.class)) {
				res = dis.readDouble();
			} else if (targetType.equals(Float.class)) {
				res = dis.readFloat();
			} else if (targetType.equals(Boolean.class)) {
				res = dis.readBoolean();
			} else if (targetType.equals(Clob.class)) {
				res = readLenPrefixedString(dis);
			} else if (targetType.equals(Blob.class) || targetType.equals(byte[].class)) {
				int len = dis.readInt();
				if (len > 0) {
					byte bytes[] = readBytes(dis, len);
					res = bytes;
				} else {
					res = new byte[0];
				}
			} else {
				throw new Exception("Unsupported type: " + targetType.toString());
			}
		}
		return res;
	}

	/**
	 * Writes an object to a stream. If truncateDate had been set to true, java.util.Date and java.sql.* objects will be written
	 * with their milliseconds set to zero.
	 * 
	 * @param dos the stream to write to
	 * @param mappedType the type to which to convert the target object
	 * @param obj the object to convert
	 * @param inputStream a Blob inputstream
	 * @throws Exception if an exception occurs
	 */
	public void writeObject(DataOutputStream dos, Class mappedType, Object obj, InputStream inputStream) throws Exception {

		if (obj == null) {
			dos.writeByte(1);
		} else {
			dos.writeByte(0);

			// convert the source object before we continue
			obj = TypeConv.convert(obj, mappedType);

			if (mappedType.equals(String.class)) {
				writeLenPrefixedString(dos, (String) obj);
			} else if (mappedType.equals(Integer.class)) {
				dos.writeInt((Integer) obj);
			} else if (mappedType.equals(Long.class)) {
				dos.writeLong((Long) obj);
			} else if (java.util.Date.class.isAssignableFrom(mappedType)) {
				if (truncateDate) {
					calendar.setTime((java.util.Date) obj);
					calendar.set(Calendar.MILLISECOND, 0);
					obj = calendar.getTime();
				}
				dos.writeLong(((java.util.Date) obj).getTime());
			} else if (mappedType.equals(BigDecimal.class)) {
				if (obj instanceof BigInteger) {
					obj = new BigDecimal((BigInteger) obj);
				}
				String value = obj.toString();
				writeLenPrefixedString(dos, value);
			} else if (mappedType.equals(Double.class)) {
				dos.writeDouble((Double) obj);
			} else if (mappedType.equals(Float.class)) {
				dos.writeFloat((Float) obj);
			} else if (mappedType.equals(Boolean.class)) {
				dos.writeBoolean((Boolean) obj);
			} else if (mappedType.equals(Clob.class)) {
				obj = ((Clob) obj).getSubString(1L, (int) ((Clob) obj).length());
				writeLenPrefixedString(dos, (String) obj);
			} else if (mappedType.equals(Blob.class) || mappedType.equals(byte[].class)) {
				ByteArrayOutputStream byteArray = new ByteArrayOutputStream();

				byte[] buffer = new byte[1];
				while (inputStream.read(buffer) > 0) {
					byteArray.write(buffer);
				}
				dos.writeInt(byteArray.size());

				if (byteArray.size() > 0) {
					buffer = byteArray.toByteArray();
					dos.write(buffer);
				}
				byteArray.close();
			} else {
				throw new Exception("Unsupported type: " + mappedType.toString());
			}
		}
	}
}
