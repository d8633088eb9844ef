/*
 * Starts an embedded Jetty server that sends GET requests on /notifications to a servlet wrapping
 * the given handler. It then registers with the remote server named by repServer, sending its
 * channel and its reply URL. Jetty is started before the registration request, so the listener is
 * already up when the remote side calls back. If registration fails, Jetty is stopped and the
 * error is rethrown. stop() builds a matching unregister request from the same stored fields and
 * then stops Jetty.
 */
package calrarix.keyreplicator.notifications;

import java.net.InetAddress;
import java.net.URLEncoder;

import calrarix.keyreplicator.util.UrlRequestHelper;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class NotificationServer {

    private String recipientChannel;
    private String replyTo;
    private String repServer;

    private Server server;

    // just for testing
    public static void main(String args[]) throws Exception {

        INotificationHandler handler = new INotificationHandler() {
            @Override
            public void onApplyComplete(String recipientChannel) {
                System.out.println("GOT NOTIFICATION: APPLY COMPLETE");
            }

            @Override
            public void onTableDirty(String recipientChannel, String tableName) {
                System.out.println("GOT NOTIFICATION: TABLE DIRTY");
            }
        };
        // Listens on port 13000 and registers channel test2 with a server on localhost:12000.
        new NotificationServer(handler, "test2", "localhost:12000", "localhost", 13000);
    }

    public NotificationServer(INotificationHandler handler, String recipientChannel, String repServer, String listeningHostAddress, int listeningPort) throws Exception {
        this.recipientChannel = recipientChannel;
        this.repServer = repServer;

        server = new Server(listeningPort);

        ServletContextHandler interfaceCtx = new ServletContextHandler(ServletContextHandler.SESSIONS);
        interfaceCtx.setContextPath("/");
        // Only the path /notifications reaches the servlet, and the servlet passes each request to
        // the handler.
        interfaceCtx.addServlet(new ServletHolder(new NotificationServlet(handler)), "/notifications");

        // attach the handlers to the server
        HandlerList handlers = new HandlerList();
        // The servlet context is tried first, and DefaultHandler answers whatever the context
        // leaves unhandled.
        handlers.setHandlers(new Handler[]{interfaceCtx, new DefaultHandler()});
        server.setHandler(handlers);

        server.start();

        try {
            // A null address falls back to this machine's IP from InetAddress.getLocalHost(). The
            // address only shapes the advertised reply URL, because Server(listeningPort) binds by
            // port alone.
            if (listeningHostAddress == null)
                listeningHostAddress = InetAddress.getLocalHost().getHostAddress();

            replyTo = "http://" + listeningHostAddress + ":" + listeningPort;

            String requestURL = "http://" + repServer + "/interface?" +
                    "method=register-listener&recipientchannel=" + URLEncoder.encode(recipientChannel, "UTF-8") + "&replyTo=" + URLEncoder.encode(replyTo, "UTF-8");
            UrlRequestHelper.get(requestURL);
        } catch (Exception e) {
            // Stops the already started Jetty so that a failed registration leaves no listener
            // running, then rethrows.
            server.stop();
            throw e;
        }
	}

    /**
     * Unregisters with the same channel and replyTo used at registration, then stops Jetty, also
     * when that request fails.
     */
    public void stop() throws Exception {
        // Any instance that exists got through the constructor, so replyTo is always set when this
        // runs.
        String requestURL = "http://" + repServer + "/interface?" +
                "method=unregister-listener&recipientchannel=" + URLEncoder.encode(recipientChannel, "UTF-8") + "&replyTo=" + URLEncoder.encode(replyTo, "UTF-8");
        try {
            UrlRequestHelper.get(requestURL);
        } finally {
            server.stop();
        }
    }
}
