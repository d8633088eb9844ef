/*
 * Turns GET requests into handler callbacks chosen by the method parameter, and replies in plain
 * text.
 */
package calrarix.keyreplicator.notifications;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NotificationServlet extends HttpServlet {

    private INotificationHandler handler;

    public NotificationServlet(INotificationHandler handler) {
        this.handler = handler;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("text/plain");

        PrintWriter out = response.getWriter();
        String method = request.getParameter("method");
        // The recipientchannel and tablename parameters are passed on as they are, so they are
        // null when absent.
        String recipientChannel = request.getParameter("recipientchannel");

        // A missing method gets "Invalid method". An unrecognised method matches no branch and
        // leaves the body empty.
        if (method == null) {
            out.println("Invalid method");
        } else if (method.equalsIgnoreCase("apply-complete")) {
            handler.onApplyComplete(recipientChannel);
            out.println("OK");
        } else if (method.equalsIgnoreCase("table-dirty")) {
            String tableName = request.getParameter("tablename");
            handler.onTableDirty(recipientChannel, tableName);
            out.println("OK");
        }
        out.close();
    }
}
