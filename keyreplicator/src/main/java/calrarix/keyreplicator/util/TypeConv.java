package calrarix.keyreplicator.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Clob;

/**
 * Contains methods for type conversion.
 * 
 * 
 */
public class TypeConv {

	/**
	 * Converts a Clob to a String type, and converts numericall objects to the java type
	 * equivalent to the expected type.
	 * 
	 * @param source object to gleam from
	 * @param targetType the destination type
	 * 
	 * @return the converted value
	 * @throws Exception if an error occurred.
	 */
	public static Object convert(Object source, Class targetType) throws Exception {
		Object res = source;

		if (source != null) {

			// conversion needed
			if (!source.getClass().equals(targetType)) {
				if (source instanceof Number) {

					Number num = (Number) source;

					if (targetType.equals(Long.class)) {
						res = num.longValue();
					} else if (targetType.equals(Integer.class)) {
						res = num.intValue();
					} else if (targetType.equals(Short.class)) {
						res = num.shortValue();
					} else if (targetType.equals(Byte.class)) {
						res = num.byteValue();
					} else if (targetType.equals(Float.class)) {
						res = num.floatValue();
					} else if (targetType.equals(Double.class)) {
						res = num.doubleValue();
					} else if (targetType.equals(BigInteger.class)) {
						res = (new BigDecimal(num.toString())).toBigInteger();
					} else if (targetType.equals(BigDecimal.class)) {
						res = new BigDecimal(num.toString());
					}
				} else if (Clob.class.isAssignableFrom(source.getClass()) && targetType.equals(String.class)) {
					// explicit string conversion of CLOBs
					res = ((Clob) source).getSubString(1L, (int) ((Clob) source).length());
				}
				// other conversions are left to the JDBC driver.
			}
		}

		return res;
	}
}
