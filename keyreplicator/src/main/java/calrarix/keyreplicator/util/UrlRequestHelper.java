/*
 * Fetches a URL through URLConnection, either into a file or as a UTF-8 string. The file download
 * and the one-argument string fetch use static timeouts, so a setter changes them for every later
 * call in the JVM; the three-argument fetch takes its own values. Each fetch opens a new
 * connection and copies the body byte by byte through buffered streams.
 */
package calrarix.keyreplicator.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class UrlRequestHelper {

	/**
	 * These are shared by all callers and counted in milliseconds; a zero means no timeout for
	 * URLConnection.
	 */
	private static int connectTimeoutMS = 45000; // 45SEC
	private static int readTimeoutMS    = 45000; // 45SEC
	
	public static int getConnectTimeoutMS() {
		return connectTimeoutMS;
	}
	
	public static void setConnectTimeoutMS(int connectTimeoutMS) {
		UrlRequestHelper.connectTimeoutMS = connectTimeoutMS;
	}
	
	public static int getReadTimeoutMS() {
		return readTimeoutMS;
	}
	
	public static void setReadTimeoutMS(int readTimeoutMS) {
		UrlRequestHelper.readTimeoutMS = readTimeoutMS;
	}
	
	public static void get(String address, File out) throws Exception {
		
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			URL url = new URL(address);
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(connectTimeoutMS);
			conn.setReadTimeout(readTimeoutMS);
			is = conn.getInputStream();
			DataInputStream dis = new DataInputStream(new BufferedInputStream(is));
			// The file is opened only after the connection returns a stream, so a failed request
			// leaves out untouched; an existing file is overwritten.
			fos = new FileOutputStream(out);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			int read = -1;
			while ((read = dis.read()) != -1) {
				bos.write(read);
			}
			// Closing bos flushes its buffer into the file. The finally block closes is and fos
			// again, which covers a failure before this point.
			bos.close();
			fos.close();
			dis.close();
		}
		finally {
			
			try {
				
				if (is != null){
					is.close();
				}
			}
			catch (IOException ignored) {
			}
			
			try {
				
				if (fos != null){
					fos.close();
				}
			}
			catch (IOException ignored) {
			}
		}
	}
	
	public static String get(String address, int connectTimeout, int readTimeout) throws Exception {
		
		String res;
		InputStream is = null;
		try {
			URL url = new URL(address);
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			is = conn.getInputStream();
			DataInputStream dis = new DataInputStream(new BufferedInputStream(is));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int read = -1;
			while ((read = dis.read()) != -1) {
				out.write(read);
			}
			dis.close();
			// The bytes are collected first and decoded once as UTF-8, so multi-byte characters
			// that span buffer boundaries stay intact.
			res = new String(out.toByteArray(), "UTF-8");
		}
		finally {
			
			try {
				
				if (is != null){
					is.close();
				}
			}
			catch (IOException ignored) {
			}
		}
		return res;
	}
	
	public static String get(String address) throws Exception {
		
		return get(address, connectTimeoutMS, readTimeoutMS );
	}
}
