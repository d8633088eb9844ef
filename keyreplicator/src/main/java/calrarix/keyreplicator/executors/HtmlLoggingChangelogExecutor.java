/*
 * Renders changelog entries as an HTML table on a supplied PrintWriter, without touching the
 * database or baselines. onBeforeExecution writes a heading with the file name and opens a
 * two-column table. Each execute call adds one row, and onAfterExecution closes the table whether
 * or not the run succeeded. The transaction hooks do nothing, and doDeleteChangelog returns false.
 */
package calrarix.keyreplicator.executors;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;

import calrarix.keyreplicator.core.Constants;

/**
 *
 * This is a sample changelog executor that just prints out changelog entries. It does not do any database updates or
 * baseline updates.
 *
 *
 */
public class HtmlLoggingChangelogExecutor implements IChangelogExecutor, Constants {
    private PrintWriter out;

    public HtmlLoggingChangelogExecutor(PrintWriter out) {
        this.out = out;
    }

    public void startTransaction() throws Exception {

    }

    public void commitTransaction() throws Exception {

    }

    public void rollbackTransaction() throws Exception {
    }

    public void onBeforeExecution (File file) throws Exception
    {
        out.println("<h2>File: " + file.getName() + "</h2>");
        out.println ("<table border=1>");
        out.println ("<tr><td><b>MD5</b></td><td><b>SQL Statement</b></td></tr>");
    }

    public void onAfterExecution (boolean success) throws Exception
    {
        out.println ("</table>");
    }

	public void execute(String sql, int action, String tablename,
			ArrayList<Object> pkeys, ArrayList<Integer> pkeyTypes,
			ArrayList<Object> sqlParams, ArrayList<Integer> sqlTypes,
			byte[] md5val ) throws Exception
    {
        out.println("<tr>");

        String sqlDump = sql.toString();
        // Each ? becomes a marker, then replaceFirst fills the markers left to right, so UPDATE t
        // SET a=? WHERE id=? with parameters x and 5 becomes UPDATE t SET a='x' WHERE id=5.
        sqlDump = sqlDump.replaceAll("\\?", "PARAM_REPLACE");

        for ( int j = 0; j < sqlParams.size(); j++ )
        {
            sqlDump = sqlDump.replaceFirst("PARAM_REPLACE",
                    Matcher.quoteReplacement(dumpObjectAsString(sqlParams.get(j))));
        }

        out.println ("<td>");
        // action 3 carries no md5
        if ( action == CHANGELOG_ACTION_DELETE )
        {
            out.println("(no md5 for deletes)");
        } else
        {
            for ( int i = 0; i < md5val.length; i++ )
            {
                // %02x prints two lowercase hex digits per byte, so 10 prints 0a and -1 prints ff.
                out.printf("%02x", md5val[i]);
                if(i+1 < md5val.length)
                {
                }
            }
        }
		out.println("</td>");

        out.println ("<td>");
        // Escaping comes after substitution so that parameter values are escaped too. & is
        // replaced first so the entities added by the later replaces are not escaped again.
        out.println(escapeHtml(sqlDump.toString()));
        out.println ("</td>");

        out.println("</tr>");
    }
    
    public boolean doDeleteChangelog()
    {
    	return false;
    }

    private static String dumpObjectAsString ( Object obj )
    {
        String res = "<null>";

        if ( obj != null )
        {
            // Strings and any java.util.Date subclass are quoted. Null becomes <null>, which
            // escapeHtml later renders as &lt;null&gt;.
            if ( obj.getClass().equals(String.class) || (Date.class.isAssignableFrom(obj.getClass())) )
            {
                res = "'" + obj.toString() + "'";
            } else
            {
                res = obj.toString();
            }
        }
        return res;
    }

    private static String escapeHtml ( String text )
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
