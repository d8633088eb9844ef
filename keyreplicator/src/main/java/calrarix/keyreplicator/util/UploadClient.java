package calrarix.keyreplicator.util;

import java.io.File;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class UploadClient {

	/**
	 * Host, port and channel are set once in the constructor and reused by every upload call; the
	 * channel is sent as the targetchannel header.
	 */
	private String host;
	private int port;
	private String targetChannel;
	/**
	 * This is the longest wait for data on the socket, 60000 × 120 = 7,200,000 ms.
	 */
	private static final int SOCKET_READ_TIMEOUT_MS = 60000 * 120; // 2H
	private static final int CONNECTION_TIMEOUT_MS  = 60000; // 1M	

	public UploadClient(String host, int port, String targetChannel) {

		this.host = host;
		this.port = port;
		this.targetChannel = targetChannel;
	}

	public void upload(Log logger, String tag, File file) throws Exception {

		// Each call gets a fresh client whose connection manager is shut down in the finally
		// block, so nothing is pooled between uploads.
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			
			String uploadURL = "http://" + host + ":" + port + "/upload";
			if (logger != null){
				logger.info("Uploading " + file.getName() + " to " + uploadURL);
			}
			else {
				System.out.println("Uploading " + file.getName() + " to " + uploadURL);	
			}
			
			HttpParams params = httpclient.getParams();
			HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT_MS);
			HttpConnectionParams.setSoTimeout(params, SOCKET_READ_TIMEOUT_MS);
			HttpPost httppost = new HttpPost(uploadURL);

	        // The check runs after the client is built, so a missing file still goes through the
	        // finally block and its shutdown.
	        if (!file.exists()) {
	            throw new Exception("Invalid file attachment");
	        }

	        FileBody bin = new FileBody(file);
	        MultipartEntity reqEntity = new MultipartEntity();
	        // The tag is the multipart part name the file is sent under, for example "changelog"
	        // in main.
	        reqEntity.addPart(tag, bin);
	        httppost.setEntity(reqEntity);
			httppost.addHeader("filename", file.getName());
			httppost.addHeader("targetchannel", targetChannel);			
	        HttpResponse response = httpclient.execute(httppost);
	        HttpEntity resEntity = response.getEntity();

	        if (resEntity == null) {
	        	throw new Exception("Invalid response while uploading file");
	        }
	        // The body is read and discarded before the status check, so only the status code
	        // decides success; a missing entity fails even a 200.
	        EntityUtils.consume(resEntity);
	        // A refused upload leaves the changelog with the sender.
	        if (response.getStatusLine().getStatusCode() != 200) {
	        	throw new Exception("Upload failed: " + response.getStatusLine());
	        }
			if (logger != null){
				logger.info("Upload completed");
			}
			else {
				System.out.println("Upload completed");
			}
		}
		finally {
			
			try {
				// Errors from shutdown are swallowed so they cannot replace an exception thrown by
				// the upload itself.
				httpclient.getConnectionManager().shutdown();
			} 
			catch (Exception ignore) {
			}
		}		
	}
	
	/**
	 * Manual run that uploads KeyReplicator.zip from the working directory to localhost:10000,
	 * under the part name changelog.
	 */
	public static void main(String[] args) throws Exception {
		File file = new File("KeyReplicator.zip");
		UploadClient c = new UploadClient("localhost", 10000, "multiserver-test1");
		c.upload(null, "changelog", file);
	}
}
