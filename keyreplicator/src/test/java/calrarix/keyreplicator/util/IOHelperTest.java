/*
 * Checks IOHelper's binary encoding by writing values, markers and a hash to an in-memory
 * DataOutputStream, then reading them back from the same bytes. Reads must mirror writes in order,
 * and each read names the java.sql.Types code that matches the Java class the value was written
 * as. The other tests cover the truncating constructor, which drops milliseconds from timestamps,
 * and the exceptions raised for wrong markers and for a hash of the wrong length.
 */
package calrarix.keyreplicator.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.jupiter.api.Test;

/**
 * The value and marker encoding that changelogs and baselines are written in.
 */
class IOHelperTest {

	@Test
	void valuesRoundTripBySqlType() throws Exception {
		IOHelper io = new IOHelper();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The .123 fraction checks that a default IOHelper keeps the milliseconds.
		Timestamp ts = Timestamp.valueOf("2024-05-06 07:08:09.123");
		io.writeObject(out, String.class, "æøå text", null);
		// An empty string must come back as "" and stay distinct from the null value written
		// below.
		io.writeObject(out, String.class, "", null);
		io.writeObject(out, Integer.class, 42, null);
		io.writeObject(out, Long.class, 1L << 40, null);
		io.writeObject(out, BigDecimal.class, new BigDecimal("3.25"), null);
		io.writeObject(out, Timestamp.class, ts, null);
		io.writeObject(out, Boolean.class, Boolean.TRUE, null);
		io.writeObject(out, byte[].class, new byte[] { 1, 2, 3 }, new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
		// A null value is written and read back as null, not as a default number.
		io.writeObject(out, Integer.class, null, null);
		io.writeSafetyMarkerChar(out);
		io.writeMD5(out, new byte[16]);
		io.writeRowMarkerChar(out);

		// Read order follows write order, and each read passes the SQL type code for the value at
		// that position.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		assertEquals("æøå text", io.readObject(Types.VARCHAR, in));
		assertEquals("", io.readObject(Types.VARCHAR, in));
		assertEquals(42, io.readObject(Types.INTEGER, in));
		assertEquals(1L << 40, io.readObject(Types.BIGINT, in));
		assertEquals(new BigDecimal("3.25"), io.readObject(Types.DECIMAL, in));
		assertEquals(ts, io.readObject(Types.TIMESTAMP, in));
		assertEquals(Boolean.TRUE, io.readObject(Types.BOOLEAN, in));
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) io.readObject(Types.VARBINARY, in));
		assertNull(io.readObject(Types.INTEGER, in));
		io.readSafetyMarkerChar(in);
		byte[] md5 = new byte[16];
		io.readMD5(in, md5);
		io.readRowMarkerChar(in);
		// Zero bytes left shows the reads consumed exactly what the writes produced.
		assertEquals(0, io.available(in));
	}

	@Test
	void truncateDateDropsMilliseconds() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Truncation is on only for the writer, and the default reader still gets the value
		// without milliseconds.
		new IOHelper(true).writeObject(new DataOutputStream(bytes), Timestamp.class,
				Timestamp.valueOf("2024-05-06 07:08:09.123"), null);
		Object back = new IOHelper().readObject(Types.TIMESTAMP,
				new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(Timestamp.valueOf("2024-05-06 07:08:09"), back);
	}

	@Test
	void wrongMarkersAndHashesAreRejected() throws Exception {
		IOHelper io = new IOHelper();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The stream holds only an int and a row marker, so both safety-marker reads below fail,
		// each with its own message.
		out.writeInt(12345);
		io.writeRowMarkerChar(out);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		assertEquals("Invalid safety marker", assertThrows(Exception.class, () -> io.readSafetyMarker(in)).getMessage());
		assertEquals("Invalid safety marker character",
				assertThrows(Exception.class, () -> io.readSafetyMarkerChar(in)).getMessage());
		// The hash must be exactly 16 bytes, so 15 bytes are refused.
		assertEquals("Invalid MD5 value", assertThrows(Exception.class, () -> io.writeMD5(out, new byte[15])).getMessage());
	}
}
