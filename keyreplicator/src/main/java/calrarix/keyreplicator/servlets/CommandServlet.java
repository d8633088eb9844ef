/*
 * Handles GET commands that add or remove a notification subscriber (the replyTo parameter) on the
 * Replicator chosen by the recipientchannel parameter, writing plain text only when the method is
 * missing or unknown.
 */
package calrarix.keyreplicator.servlets;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import calrarix.keyreplicator.core.Constants;
import calrarix.keyreplicator.core.Replicator;

/**
 * 
 * Implements the servlet interface for recieving commands.
 * 
 * 
 */
@SuppressWarnings("serial")
public class CommandServlet extends HttpServlet implements Constants {

	/**
	 * Constructor.
	 * 
	 * @param localChannel local channel name
	 */
	public CommandServlet(String localChannel) {

		// no-op
	}

	@Override
	protected void doGet(HttpServletRequest request,

	HttpServletResponse response)

	throws ServletException, IOException {

		// Set before getWriter so the content type applies to the writer.
		response.setContentType("text/plain");

		PrintWriter out = response.getWriter();
		String recipientChannel = request.getParameter("recipientchannel");

		Replicator recipientReplicator = Replicator.getInstance(recipientChannel);
		String method = request.getParameter("method");
		String replyTo = request.getParameter("replyTo");

		// A request without a method parameter gets a one-line error body.
		if (method == null) {
			out.println("Invalid method");
		} else if (method.equalsIgnoreCase("register-listener")) {
			// Methods match case-insensitively; replyTo is added as given, and success writes no
			// body.
			recipientReplicator.getNotificationSubscribers().add(replyTo);
			recipientReplicator.getLog().info("Notification subscriber registered: " + replyTo);
			
		} else if (method.equalsIgnoreCase("unregister-listener")) {
			// Removing a replyTo that was never registered still logs it as unregistered.
			recipientReplicator.getNotificationSubscribers().remove(replyTo);
			recipientReplicator.getLog().info("Notification subscriber unregistered: " + replyTo);
			
		} else {
			out.println("ERROR");
			out.println("\nUnsupported method: " + method);

		}

		// Closing the writer ends the response body.
		out.close();
	}

}
