/*
 * Builds an HTML documentation report for visual models: initialize copies icon images into a
 * resources folder and opens a temporary single-content.html writer. getJSONIndexNode then walks
 * one model's folders, diagrams, tables, views and procedures into a JSON tree string. While it
 * walks, it writes a templated page per table, view or procedure and appends the same fragment to
 * the single-page writer. finalizeExport closes that writer, copies the report to the final
 * directory if one is set, and joins the pre, content and post parts into single.html. The JSON id
 * and header id counters are shared across every model, so initialize must run first and
 * finalizeExport last.
 */
package com.ixdezo.reporting;

import com.ixdezo.api.plugins.dialect.Dialect;
import com.ixdezo.domain.ModelObject;
import com.ixdezo.domain.metamodel.ColumnInfo;
import com.ixdezo.domain.metamodel.ForeignKeyInfo;
import com.ixdezo.domain.metamodel.IndexInfo;
import com.ixdezo.domain.metamodel.ObjectInfo;
import com.ixdezo.domain.metamodel.TableInfo;
import com.ixdezo.domain.metamodel.TriggerInfo;
import com.ixdezo.gui.Application;
import com.ixdezo.gui.modelling.diagram.Diagram;
import com.ixdezo.gui.modelling.diagram.VisualModel;
import com.ixdezo.gui.util.ClientUtil;
import com.ixdezo.gui.util.iterator.IteratorCallback;
import com.ixdezo.gui.util.iterator.TreeIterator;
import com.ixdezo.gui.widgets.ribbon.UI;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.CharUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * HTML documentation report generator
 *
 */
public class HtmlReportGenerator extends ReportGenerator {
    /**
     * Set once in the constructor to the resources folder under the target path, using '/' as
     * separator on every platform.
     */
    private String imgDirPath; // <targetPath>/resources
    /**
     * Filled by copyImage with "img/" plus the copied file's name for each image key.
     */
    private HashMap<String, String> imageKeyToExportPath = new HashMap<String, String>();
    /**
     * Last JSON node id handed out; 0 means no node yet, which getJSONIndexNode uses to decide
     * whether a model node needs a leading comma.
     */
    private int jsonIndex = 0; // index of JSON object stream
    /**
     * Last header id issued; never reset, so ids like 'id1', 'id2' stay unique across all pages
     * and the combined single page.
     */
    private int headerId = 0;
    private ReportSettings settings;
    /**
     * Opened in initialize and closed in finalizeExport; it is null before initialize, so
     * onNewModel and appendHTMLFragment would throw a NullPointerException if called earlier.
     */
    private BufferedWriter singleHTML;

    /**
     * Report Generator Constructor
     *
     * @param targetPath path to the root directory of generated report
     * @param finalOutputDirectory directory the generated report is copied to on finalization
     * @param settings report settings
     */
    public HtmlReportGenerator(String targetPath, String finalOutputDirectory, ReportSettings settings) {
        super(targetPath, finalOutputDirectory);
        this.imgDirPath = targetPath + "/" + "resources";
        this.settings = settings;
    }

    @Override
    public String getTargetPath() {
        return this.targetPath;
    }

    /**
     * Any image key without a path throws IOException and stops the remaining copies, so the
     * single-page writer is then never opened.
     */
    public void initialize() throws IOException {
        File imgDir = new File(this.imgDirPath);
        imgDir.mkdirs();
        copyImage("img_folder");
        copyImage("img_diagram");
        copyImage("img_table");
        copyImage("img_tables");
        copyImage("img_views");
        copyImage("img_view");
        copyImage("img_proc");
        copyImage("img_column");
        copyImage("img_column_pkey");
        copyImage("img_fkey");
        copyImage("img_project_model");
        File file = new File(targetPath + "/single-content.html");
        // Removes a file left from an earlier export; the FileWriter creates it anew using the
        // platform default charset.
        file.delete();
        singleHTML = new BufferedWriter(new FileWriter(file));
    }

    /**
     * Copy image to module specific target image destination. Image is specified by logical image key.
     *
     * @param imageKey image key
     * @throws IOException on IO exception
     */
    private void copyImage(String imageKey) throws IOException {
        // A null path from UI.Instance leads to the else branch, so the exception message always
        // reads "Invalid path: null".
        String path = UI.Instance.getImagePath(imageKey);
        if (path != null) {
            String filename = new File(path).getName();
            File target = new File(this.imgDirPath + File.separator + filename);
            // The path is resolved as a classpath resource relative to this class and copied under
            // imgDirPath with its own file name.
            FileUtils.copyURLToFile(getClass().getResource(path), target);
            this.imageKeyToExportPath.put(imageKey, "img/" + filename);
            System.out.println(imageKey + "=>" + "img/" + filename);
        } else {
            throw new IOException("Invalid path: " + path);
        }
    }

    /**
     * Pre-increment makes the first id 1, keeping 0 free to mean "none issued".
     */
    public int nextJsonIndex() {
        return ++this.jsonIndex;
    }

    /**
     * Same pre-increment scheme as nextJsonIndex; the value feeds every h1 to h5 id attribute.
     */
    public int nextHeaderId() {
        return ++this.headerId;
    }

    /**
     * Emits one top-level model node. The first model seen (jsonIndex still 0) gets no leading
     * comma and starts opened; every later model is prefixed with ',' and starts closed. Nesting
     * is model, then diagram folders, then "Model elements", then Tables, Views and Procedures
     * groups.
     */
    public String getJSONIndexNode(final VisualModel model) throws Exception {
        final StringBuilder res = new StringBuilder();
        boolean firstModel = true;
        if (jsonIndex > 0) {
            res.append(",");
            firstModel = false;
        }
        res.append("{");
        String nodeName = model.getName();
        String imageFileName = UI.Instance.getImageFileName("img_project_model");
        Boolean opened = firstModel;
        String targetURL = "#";
        addJSONNode(res, nodeName, imageFileName, opened, targetURL);
        res.append(",\"children\":[\n");

        // The callbacks build nested JSON only if the iterator calls onItem, then onSubListStart
        // and onSubListEnd for any children, then onItemEnd for the same item.
        if (this.settings.isIncludeDiagrams()){
        	new TreeIterator(true, model.getRootFolders(), new IteratorCallback() {
        		// Folder
        		@Override
        		public boolean onItem(Object obj) {
        			// Every item in the folder tree must be a ModelObject, or the cast throws
        			// ClassCastException.
        			ModelObject modelObject = (ModelObject) obj;
        			String nodeName = modelObject.getName();
        			String imageFileName = UI.Instance.getImageFileName("img_folder");
        			Boolean opened = true;
        			String targetURL = "#";
        			if (obj instanceof Diagram) {
        				// Diagram
        				imageFileName = UI.Instance.getImageFileName("img_diagram");
        				// Example: model "Sales" with diagram "Main" links to
        				// "html/Sales_Main.png.html"; folders keep the "#" link.
        				targetURL = "html/" + model.getName() + "_" + nodeName + ".png.html";
        			}
        			res.append("{");
        			addJSONNode(res, nodeName, imageFileName, opened, targetURL);
        			return true;
        		}

        		@Override
        		public void onItemEnd(Object item) {
        			res.append("},");
        		}

        		@Override
        		public void onSubListStart(Object item, Collection collection) {
        			res.append(",\"children\":[\n");
        		}

        		@Override
        		public void onSubListEnd(Object item, Collection collection) {
        			res.append("]\n");
        		}
        	});
        }

        // model elements folder
        res.append("{");
        // The "Model elements" folder is always emitted, even when every object kind is excluded
        // by the settings.
        addJSONNode(res, "Model elements", UI.Instance.getImageFileName("img_folder"), true, "help.html");
        res.append(",\"children\":[\n");

        // Unlike views and procedures, the Tables group appears whenever tables are included, even
        // if the model has none.
        if (this.settings.getQuery().isIncludeTables()) {
            res.append("{");
            addJSONNode(res, "Tables", UI.Instance.getImageFileName("img_tables"), true, "#");
            res.append(",\"children\":[\n");
            Collection<ObjectInfo> tables = model.getMetaModel().getObjectsByKind("TABLE");
            for (ObjectInfo table : tables) {
                res.append("{");
                addJSONNode(res, table.getName(), UI.Instance.getImageFileName("img_table"), false, "html/" + model.getName() + "_" + table.getName() + ".html");
                // Writes the table's page and appends its fragment, so the single page lists
                // tables in tree order.
                this.generateTableHTML(model, table);
                // Each object node gets an empty children array.
                res.append(",\"children\":[\n");  // additional branches
                res.append("]},");
            }
            res.append("]},");
        }
        if (this.settings.getQuery().isIncludeViews()) {
            Collection<ObjectInfo> views = model.getMetaModel().getObjectsByKind("VIEW");
            // The Views group is only added when at least one view exists.
            if (views.size() > 0) {
                res.append("{");
                addJSONNode(res, "Views", UI.Instance.getImageFileName("img_views"), false, "help.html");
                res.append(",\"children\":[\n");
                for (ObjectInfo view : views) {
                    res.append("{");
                    addJSONNode(res, view.getName(), UI.Instance.getImageFileName("img_view"), false, "html/" + model.getName() + "_" + view.getName() + ".html");
                    // generateObjectDefinitionHTML writes a page only for views whose definition
                    // passes isValidString.
                    this.generateObjectDefinitionHTML(model, "View", view);
                    res.append(",\"children\":[\n");  // additional branches
                    res.append("]},");
                }
                res.append("]},");
            }
        }
        if (this.settings.getQuery().isIncludeProcedures()) {
            Collection<ObjectInfo> procs = model.getMetaModel().getObjectsByKind("PROC");
            if (procs.size() > 0) {
                // For kind PROC only the first returned object is read, and its children are
                // treated as the procedure list.
                ObjectInfo procGroup = procs.iterator().next();
                procs = procGroup.getChildren();
                if (procs.size() > 0) {
                    res.append("{");
                    addJSONNode(res, "Procedures", UI.Instance.getImageFileName("img_proc"), false, "help.html");
                    res.append(",\"children\":[\n");
                    for (ObjectInfo proc : procs) {
                        res.append("{");
                        addJSONNode(res, proc.getName(), UI.Instance.getImageFileName("img_proc"), false, "html/" + model.getName() + "_" + proc.getName() + ".html");
                        this.generateObjectDefinitionHTML(model, "Procedure", proc);
                        res.append(",\"children\":[\n");  // additional branches
                        res.append("]},");
                    }
                    res.append("]},");
                }
            }
        }
        // Closes the "Model elements" children array and object, then the model's children array
        // and the model object.
        res.append("]}");
        res.append("]\n"); // model node
        res.append("\n}");
        return res.toString();
    }

    /**
     * Encode special characters in text
     *
     * @param string string to encode
     * @return escaped string
     */
    private String enc(String string) {
        // A null input yields an empty string. ASCII characters go through escapeHtml4, so '<'
        // becomes "&lt;". Other characters become hex references by full code point: 'é' gives
        // "&#xe9;" and U+1F600 gives "&#x1f600;".
        StringBuffer resultStr = new StringBuffer();
        if (string != null) {
            for (int i = 0; i < string.length(); i++) {
                Character character = string.charAt(i);
                if (CharUtils.isAscii(character)) {
                    resultStr.append(StringEscapeUtils.escapeHtml4(character.toString()));
                } else {
                    int codePoint = Character.codePointAt(string, i);
                    resultStr.append(String.format("&#x%x;", codePoint));
                    // For a surrogate pair charCount is 2, so i moves one extra place and the
                    // loop's i++ skips the low surrogate.
                    i += Character.charCount(codePoint) - 1;
                }
            }
        }
        return resultStr.toString();
    }

    /**
     * Get HTML page template
     *
     * @return page template
     */
    public String getContentTemplate() throws Exception {
        // template.html is not created here and must already exist at the target path; it is
        // re-read as UTF-8 for every page.
        return new String(Files.readAllBytes(new File(getTargetPath() + "/template.html").toPath()), Charset.forName("UTF-8"));
    }

    /**
     * The suffix check ignores case, so "A.HTML" stays unchanged while "A" becomes "A.html".
     * FileUtils.write creates the html folder if needed and uses the platform default charset.
     */
    public void writeHTML(String fileName, String content) throws IOException {
        if (!fileName.toLowerCase().endsWith(".html")) {
            fileName += ".html";
        }
        FileUtils.write(new File(getTargetPath() + "/html/" + fileName), content);
    }

    private void generateObjectDefinitionHTML(VisualModel model, String headingPrefix, ObjectInfo dbObject) throws Exception {
        Dialect.getDialect(Application.getInstance().getServices().getDialectConfig(model.getMetaModel().getDialectName(), null));
        // Objects whose definition fails ClientUtil.isValidString get neither a page nor a
        // single-page fragment.
        if (ClientUtil.isValidString(dbObject.getDefinition())) {
            // The file name matches the targeturl written into the tree, e.g.
            // "Sales_v_orders.html".
            String fileName = model.getName() + "_" + dbObject.getName() + ".html";
            StringBuilder content = new StringBuilder();
            content.append("<h3 id='id" + this.nextHeaderId() + "'>" + enc(headingPrefix) + ": " + enc(dbObject.getName()) + "</h3>");
            if (ClientUtil.isValidString(dbObject.getComment())) {
                content.append("<div class='section' style='color: #0c0c0c;'>" + enc(dbObject.getComment()) + "</div><br>");
            }
            content.append("<div class='section'>");
            content.append("<pre><code class='sql'>" + enc(dbObject.getDefinition()) + "</code></pre>");
            content.append("</div>"); // section
            // Every "<!--CONTENT-->" marker in the template is replaced by the fragment.
            writeHTML(fileName, getContentTemplate().replace("<!--CONTENT-->", content.toString()));
            // The single page gets the bare fragment without the template around it.
            this.appendHTMLFragment(content.toString());
        }
    }

    private void generateTableHTML(VisualModel model, ObjectInfo table) throws Exception {
        // The dialect comes from the model's dialect name and controls type strings and the
        // optional extra column.
        Dialect dialect = Dialect.getDialect(Application.getInstance().getServices().getDialectConfig(model.getMetaModel().getDialectName(), null));
        String fileName = model.getName() + "_" + table.getName() + ".html";
        StringBuilder content = new StringBuilder();
        // Objects of kind TABLE must be TableInfo instances, or the cast fails.
        TableInfo tinfo = (TableInfo) table;
		// table html contains sections: columns, foreign keys, indices, triggers
        // table comment
        content.append("<h3 id='id" + this.nextHeaderId() + "'>" + "Table: " + enc(tinfo.getName()) + "</h3>");
        if (ClientUtil.isValidString(tinfo.getComment())) {
            content.append("<div class='section' style='color: #0c0c0c;'>" + enc(tinfo.getComment()) + "</div><br>");
        }
        // columns table
        content.append("<h4 id='id" + this.nextHeaderId() + "'>Columns</h4>");
        content.append("<div class='section'>");  // section start
        content.append("<table class='doctable'>");  // table
        content.append("<tr><th>Name</th>"
                + "<th>Type</th>"
                + "<th>Nullable</th>");
        // The extra header and the extra cell below test the same flag, so each row has as many
        // cells as the header.
        if (dialect.supportExtraColumnDoc()) {
            content.append("<th>" + dialect.getConfig().getDialectName() + "</th>");
        }
        content.append("<th>" + "Comment" + "</th></tr>");

        for (ColumnInfo cinfo : tinfo.getColumns()) {
            content.append("<tr><td>" + enc(cinfo.getName()) + "</td><td>");
            content.append(dialect.getTypeString(model.getMetaModel(), cinfo, false) + "</td><td>");
            // getNullable must not return null here, because toLowerCase would throw.
            content.append(cinfo.getNullable().toLowerCase() + "</td><td>");
            if (dialect.supportExtraColumnDoc()) {
                content.append(dialect.extraColumnDoc(model.getMetaModel(), cinfo) + "</td><td>");
            }
            content.append(ClientUtil.safeString(enc(cinfo.getComment())) + "</td></tr>");
        }
        content.append("</table></div>");  // table, section end

        // foreign keys
        if (tinfo.getFkeys().size() > 0 && this.settings.getQuery().isIncludeForeignKeys()) {
            content.append("<h4 id='id" + this.nextHeaderId() + "'>Foreign keys</h4>");
            // section start
            content.append("<div class='section'>");
            // table
            content.append("<table class='doctable'>");
            content.append("<tr><th>Name</th>"
                    + "<th>Source columns</th>"
                    + "<th>Target</th>"
                    + "<th>Comment</th></tr>");
            for (ForeignKeyInfo fk : tinfo.getFkeys()) {
                // Keys without a target are left out of the rows, though the section header is
                // still written.
                if (fk.getTarget() != null) {
                    content.append("<tr><td>" + enc(fk.getName()) + "</td>"
                            + "<td>" + enc(StringUtils.join(fk.getSourceColumns(), ',')) + "</td>"
                            + "<td>" + enc(fk.getTarget().getName()) + " (" + enc(StringUtils.join(fk.getTargetColumns(), ',')) + ")" + "</td>"
                            + "<td>" + ClientUtil.safeString(enc(fk.getComment())) + "</td></tr>");
                }
            }
            content.append("</table></div>"); // table, section end
        }
        // indexes
        if (tinfo.getIndices().size() > 0 && this.settings.getQuery().isIncludeIndices()) {
            content.append("<h4 id='id" + this.nextHeaderId() + "'>Indices</h4>");
            content.append("<div class='section'>");  // section start
            content.append("<table class='doctable'>"); // table
            content.append("<tr><th>Name</th><th>Columns</th><th>Comment</th></tr>");
            for (IndexInfo index : tinfo.getIndices()) {
                content.append("<tr><td>" + enc(index.getName()) + "</td>"
                        + "<td>" + enc(StringUtils.join(index.getColumns(), ',')) + "</td>"
                        + "<td>" + ClientUtil.safeString(enc(index.getComment())) + "</td></tr>");
            }
            content.append("</table></div>"); // table, section end
        }
        // triggers
        if (tinfo.getTriggers().size() > 0 && this.settings.getQuery().isIncludeTriggers()) {
            content.append("<h4 id='id" + this.nextHeaderId() + "'>Triggers</h4>");
            content.append("<div class='section'>");  // section start
            for (TriggerInfo trigger : tinfo.getTriggers()) {
                // Each trigger gets its own h5 id from the shared counter, followed by its
                // optional comment and its SQL.
                content.append("<h5 id='id" + this.nextHeaderId() + "'>" + enc(trigger.getName()) + "</h5>");
                if (ClientUtil.isValidString(trigger.getComment())) {
                    content.append("<div class='section' style='color: #0c0c0c;'>" + enc(trigger.getComment()) + "</div><br>");
                }
                content.append("<pre><code class='sql'>" + enc(trigger.getDefinition()) + "</code></pre>");
            }
            content.append("</div>"); // section end
        }

        // The table page is written before the fragment is appended to the single page.
        writeHTML(fileName, getContentTemplate().replace("<!--CONTENT-->", content.toString()));
        this.appendHTMLFragment(content.toString());
    }

    public void generateSourceCodeHTML() {

    }

    /**
     * Add JSON object to report tree
     *
     * @param res JSON object stream
     * @param nodeName tree node name
     * @param imageFileName node image file name
     * @param opened is node opened by default
     * @param targetURL URL used on node link click
     */
    public void addJSONNode(StringBuilder res, String nodeName, String imageFileName, Boolean opened, String targetURL) {
        // Writes only the object's fields; the caller supplies the braces and any children array.
        // Example: {"id": 7,"text": "Orders","icon":
        // "resources/t.png","targeturl":"#","state":{"opened": false }}.
        res.append("\"id\": " + nextJsonIndex() + ",");
        res.append("\"text\": " + "\"" + json(nodeName) + "\"" + ",");
        res.append("\"icon\": " + "\"resources/" + imageFileName + "\",");
        res.append("\"targeturl\":\"" + json(targetURL) + "\",");
        // opened must not be null, or toString throws.
        res.append("\"state\":{\"opened\": " + opened.toString() + " }");
    }

    /** The text as the inside of a JSON string: backslashes and quotes escaped. */
    private static String json(String s) {
        // Backslashes are doubled before quotes are escaped, so the added escapes are not doubled
        // again: a"b\c becomes a\"b\\c. A null input returns null, which the caller's
        // concatenation turns into the text null.
        return s == null ? null : s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    @Override
    public void finalizeExport() throws IOException {
        // Closing first flushes the buffered fragments into single-content.html before it is
        // copied and concatenated.
        this.singleHTML.close();
        if (ClientUtil.isValidString(this.getFinalOutputDirectory())) {
        	File html = new File(this.getFinalOutputDirectory()+"/html");
        	if (html.exists() && html.isDirectory()) {
        		// Emptying html and img in the final directory drops pages left from earlier
        		// exports. Other folders are merged by copyDirectory, which keeps files it does
        		// not overwrite.
        		FileUtils.cleanDirectory(html);
        	}
        	File img = new File(this.getFinalOutputDirectory()+"/img");
        	if (img.exists() && img.isDirectory()) {
        		FileUtils.cleanDirectory(img);
        	}
            FileUtils.copyDirectory(new File(this.targetPath), new File(this.getFinalOutputDirectory()));
            // check if user css override is provided in config
            File override = new File(ClientUtil.getBasedir() + "/config/docstyle.css");
            if (override.exists()){
            	File targetOverride = new File(this.getFinalOutputDirectory() + "/css/docstyle.css");
            	targetOverride.delete();
                FileUtils.copyFile(override, targetOverride);
            }
        }
        // Without a final directory the report stays where it was generated.
        String outDir = ClientUtil.isValidString(this.getFinalOutputDirectory()) ? this.getFinalOutputDirectory() : this.targetPath;
        // combine single HTML page
        File pre = new File(outDir+"/single-pre.html");
        File content = new File(outDir+"/single-content.html");
        File post = new File(outDir+"/single-post.html");
        // The output is opened in append mode and then truncated to zero. Each transferFrom writes
        // at the current size, so the result is pre, then content, then post.
        try (FileChannel c1 = (new FileInputStream(pre)).getChannel();
             FileChannel c2 = (new FileInputStream(content)).getChannel();
             FileChannel c3 = (new FileInputStream(post)).getChannel();
             FileChannel c4 = (new FileOutputStream(outDir+"/single.html", true)).getChannel()) {
            c4.truncate(0);
            c4.transferFrom(c1, c4.size(), c1.size());
            c4.transferFrom(c2, c4.size(), c2.size());
            c4.transferFrom(c3, c4.size(), c3.size());
        }
        // delete temporary files
        pre.delete();
        // The parts are removed only from outDir; when a final directory is used, the originals
        // under targetPath remain.
        content.delete();
        post.delete();
    }

	/**
	 * Writes the model heading to the single page; calling it before that model's getJSONIndexNode
	 * places the model's table, view and procedure fragments under it.
	 */
	public void onNewModel(VisualModel model) throws IOException {
        this.singleHTML.append("<p><h1 id='id" + this.nextHeaderId() + "'>" + "Model: " + enc(model.getName()) + "</h1>");
	}

	/**
	 * The HTML is appended without escaping, so callers must encode any text they include.
	 */
	public void appendHTMLFragment(String html) throws IOException {
        this.singleHTML.append(html);
	}

}
