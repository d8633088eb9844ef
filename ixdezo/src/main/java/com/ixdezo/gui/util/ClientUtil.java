/*
 * Static helpers for an SWT client: finding and selecting table or tree items by their attached
 * data, file dialogs, wait cursors, centring shells, null-tolerant string, number and text-box
 * conversions, operating-system checks, SHA-1 hex digests and building directory paths. The date
 * helpers all share one Monday-first calendar created at class load, so each call overwrites its
 * time before reading from it. The directory helpers build on a base directory that must first be
 * stored with setBaseDir, and on a startup directory captured once.
 */
package com.ixdezo.gui.util;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.wb.swt.SWTResourceManager;

public class ClientUtil{

	/**
	 * Lower-cased once at class load, so the OS checks below are plain substring tests against it.
	 */
	private static String OS = System.getProperty("os.name").toLowerCase();
	private static Calendar _calendar = null;
	private static Cursor _waitCursor = null;
	private static String basedir;
	private static String startupDir = null;
	/**
	 * Allows letters, digits, apostrophe, space, hyphen and underscore; the quotes in the class
	 * are literal characters, not delimiters.
	 */
	public static final Pattern FILENAME_PATTERN = Pattern.compile("[A-Za-z0-9' '\\-_]+");

	static {
		// Monday as first day changes what WEEK_OF_YEAR returns and which day the
		// getFirstDayOfWeek variants land on.
		_calendar = Calendar.getInstance(Locale.getDefault());
		_calendar.setFirstDayOfWeek(Calendar.MONDAY);
		_waitCursor = SWTResourceManager.getCursor(SWT.CURSOR_WAIT);
		// Called here so the working directory is cached at class load, before any later change to
		// it.
		getStartupDirectory();
	}

	/**
	 * Finds and selects the table item with given data
	 * @param tbl Table to track
	 * @param data Data
	 * @return Selected item or null on failure
	 */
	public static TableItem findByData(Table tbl, Object data)
	{
		TableItem selected = null;
		for (TableItem ti : tbl.getItems())
		{
			// Matches by identity (==), not equals, so an equal but distinct object is not found;
			// the first match is also selected in the table.
			if (ti.getData() == data)
			{
				tbl.setSelection(ti);
				selected = ti;
				break;
			}
		}
		return selected;
	}
	
	/**
	 * Finds the tree item with given data, searching child items recursively.
	 * @param parents Items to search
	 * @param data Data
	 * @return Found item or null on failure
	 */
	public static TreeItem findByData(TreeItem[] parents, Object data)
	{
		TreeItem selected = null;
		// Depth-first, checking each item before its children and stopping at the first identity
		// match, so a match earlier in the order wins over deeper or later ones.
		for (TreeItem ti : parents)
		{
			if (ti.getData() == data)
			{
				selected = ti;
			} else {
				// call child items
				if (ti.getItemCount() > 0){
					selected = ClientUtil.findByData(ti.getItems(), data); 
				}
			}
			if (selected != null)
				break;
		}
		return selected;
	}
	
	/**
	 * Opens a file dialog to pick a file
	 * @param shell Parent shell
	 * @param title Title 
	 * @param filter Filter file extension, e.g.: "*.xml"
	 * @return File path or null
	 */
	public static String openFile(Shell shell, String title, String filter){
		FileDialog fd = new FileDialog(shell, SWT.OPEN);
		fd.setText(title);
		// Starts the dialog in the process's current working directory; open returns null when the
		// user cancels.
		fd.setFilterPath(new File("").getAbsolutePath());
		String[] filterExt = { filter };
		fd.setFilterExtensions(filterExt);
		return fd.open();
	}
	
	public static boolean isValidFilename(String str)
	{
		if(str == null) return false;
		Matcher m = FILENAME_PATTERN.matcher(str);
		// matches() needs the whole string to fit, and the + in the pattern makes an empty string
		// invalid, as is "a.b" because of the dot.
		return m.matches();
	}
	
	/**
	 * Shows a wait cursor for active shell.
	 */
	public static void showWaitCursor(){
		Shell shell = null;
		if (Display.getCurrent() != null)
		    shell = Display.getCurrent().getActiveShell();
		    if (shell != null){
		    	shell.setCursor(_waitCursor);
		    }
	}

	/**
	 * Restores the cursor for active shell.
	 */
	public static void hideWaitCursor(){
		Shell shell = null;
		if (Display.getCurrent() != null)
		    shell = Display.getCurrent().getActiveShell();
		    if (shell != null){
		    	shell.setCursor(null);
		    }
	}

	
	/**
	 * Gets the shared application data directory (ALLUSERSPROFILE),
	 * falling back to the user directory.
	 */
	public static String getAppDataDirectory()
	{
		// Fallback order is ALLUSERSPROFILE, then USERPROFILE, then the user.home property.
		String homedir = System.getenv("ALLUSERSPROFILE");
		if(homedir == null) homedir = getUserDirectory(); 
		return homedir;
	}
	
	public static String getKeyDeveloperDataDirectory()
	{
		return getAppDataDirectory() + File.separatorChar + "KeyDeveloper";
	}

	/**
	 * Gets the user directory.
	 */
	public static String getUserDirectory()
	{
		String homedir = System.getenv("USERPROFILE");
		if(homedir == null) homedir = System.getProperty("user.home"); 
		return homedir;
	}
	
	public static String getStartupDirectory(){
		if(startupDir == null){
			// Resolved once and cached, so later calls return the same path whatever the working
			// directory becomes.
			startupDir = Paths.get(".").toAbsolutePath().normalize().toString();
		}
		return startupDir;
	}

	public static void centerShell(Shell shell)
	{
		//Case one: center a child shell(compared to the parent's bound
		Rectangle parentSize;
		if (shell.getParent() != null) {
			parentSize = shell.getParent().getBounds();
		} else {
			//Case two: center a dialog or an alert shell 
			parentSize = shell.getMonitor().getBounds();
		}
		Rectangle shellSize = shell.getBounds();
		// Example: parent 800 wide at x=100 and shell 200 wide gives (800-200)/2+100 = 400; a
		// shell wider than its parent gets an x left of the parent.
		int locationX = (parentSize.width - shellSize.width)/2 + parentSize.x;
		int locationY = (parentSize.height - shellSize.height)/2 + parentSize.y;
		shell.setLocation(new Point(locationX, locationY));
	}

	static Shell createParentShell() {
		return new Shell(Display.getDefault());
	}
	
	public static int getYearFromDate(Date date){
		// Uses the shared calendar, so its time stays at this date afterwards for any caller of
		// getCalendar.
		_calendar.setTime(date);
	    return _calendar.get(Calendar.YEAR);		
	}
	
	public static Calendar getCalendar(){
		return _calendar;
	}
	
	public static Calendar createCalender(){
		// Same setup as the shared calendar, but a new instance, for callers that must not disturb
		// the shared one.
		Calendar _calendar = Calendar.getInstance(Locale.getDefault());
		_calendar.setFirstDayOfWeek(Calendar.MONDAY);
		return _calendar;
	}
	
	public static int getWeekFromDate(Date date){
		_calendar.setTime(date);
	    return _calendar.get(Calendar.WEEK_OF_YEAR);
	}
	
	public static Date getFirstDayOfWeek(int week, int year){
		// Starts from now so fields not set below, such as the time of day, come from the current
		// moment; then week and year are set and the day moved to Monday of that week.
		_calendar.setTime(new Date(System.currentTimeMillis()));
		_calendar.set(Calendar.WEEK_OF_YEAR, week);
		_calendar.set(Calendar.YEAR, year);
		_calendar.set(Calendar.DAY_OF_WEEK, _calendar.getFirstDayOfWeek());
		return _calendar.getTime();
	}

	public static Date getFirstDayOfWeek(int week){
		_calendar.setTime(new Date(System.currentTimeMillis()));
		_calendar.set(Calendar.WEEK_OF_YEAR, week);
		_calendar.set(Calendar.DAY_OF_WEEK, _calendar.getFirstDayOfWeek());
		return _calendar.getTime();
	}
	
	public static Date getFirstDayOfWeek(){
		_calendar.setTime(new Date(System.currentTimeMillis()));
		_calendar.set(Calendar.DAY_OF_WEEK, _calendar.getFirstDayOfWeek());
		return _calendar.getTime();
	}
	
	public static String convertDate(String pattern, Date date)
	{
		String res = null;
		if(date != null)
		{
			SimpleDateFormat sdt = new SimpleDateFormat(pattern);
			res = sdt.format(date);
		}
		return res;
	}
	
	public static void setBaseDir(String absolutePath) {
		basedir = absolutePath;		
	}
	
	public static String getBasedir() {
		// Null until setBaseDir is called, and the derived paths then begin with the text "null".
		return basedir;
	}

	public static String getScriptingDir() {
		return getBasedir() + File.separator + "scripting";
	}

	public static String getConfigDir() {
		return getBasedir() + File.separator + "config";
	}

	/**
	 * Resolves to <basedir>/scripting/tasks.
	 */
	public static String getTaskPluginsDir() {
		return getScriptingDir() + File.separator + "tasks";
	}

	public static String getUIPluginsDir() {
		return getScriptingDir() + File.separator + "plugins";
	}

	public static String safeString(String input) {
		return input == null ? "" : input;
	}
	
	public static boolean hasValue(Text textbox)
	{
		if(textbox.getText().trim().length() > 0) return true;
		return false;
	}

	public static Integer safeInt(Text text, Integer defaultVal) {
		Integer res = defaultVal; // set the default value.
		// Parses the trimmed text only when hasIntegerValue accepts it, so empty, non-numeric or
		// out-of-int-range text yields defaultVal.
		if (hasIntegerValue(text)){
			res = Integer.parseInt(text.getText().trim()); 
		}
		return res;
	}

	public static boolean hasIntegerValue(Text textbox) {
		boolean isInteger = true;
		try {
			// Blank text and values beyond the int range both throw here and so count as not an
			// integer.
			Integer.parseInt(textbox.getText().trim());
		} catch (NumberFormatException ex) {
			isInteger = false;
		}
		return isInteger;
	}
	
	public static boolean safeBool(Boolean val, boolean defaultVal)
	{
		return val == null ? defaultVal : val;
	}
	
	/**
	* Returns the trimmed string value or null if it is empty.
	*/
	public static String stringOrNull(Text text)
	{
		String val = text.getText().trim();
		return val.length() > 0 ? val : null;
	}
	
	/**
	 * Returns the trimmed string value or null if the value is null or empty.
	 * @param text Input String
	 * @return null if the string value is null or empty
	 */
	public static String stringOrNull(String text)
	{
		String val = text == null ? "" : text.trim();
		return val.length() > 0 ? val : null;
	}
	
	public static boolean safeEquals(String str1, String str2)
	{
		if(str1 == null && str2 == null) return true;
		if(str1 != null && str2 != null && str1.equals(str2)) return true;
		return false;
	}
	
	public static boolean safeEqualsIgnoreCase(String str1, String str2)
	{
		if(str1 == null && str2 == null) return true;
		if(str1 != null && str2 != null && str1.equalsIgnoreCase(str2)) return true;
		return false;
	}
	
	public static boolean isValidString(String str)
	{
		if(str != null && str.trim().length() > 0) return true;
		return false;
	}
	
	public static boolean safeEquals(Number num1, Number num2)
	{
		if(num1 == null && num2 == null) return true;
		if(num1 != null && num2 != null && num1.equals(num2)) return true;
		return false;
	}
	
	public static int safeCompare(String str1, String str2)
	{
		// Null sorts before any non-null string, and two nulls are equal.
		if(str1 == null) return str2 == null ? 0 : -1;
		if(str2 == null) return 1;
		return str1.compareTo(str2);
	}
	
	public static <T> ArrayList<T> getData(Table tbl)
	{
		ArrayList<T> list = new ArrayList<T>();
		for (TableItem ti : tbl.getItems())
		{
			// Items without data are skipped; the cast is unchecked, so a wrong T only fails where
			// the elements are used.
			if(ti.getData() != null) list.add((T) ti.getData());
		}
		return list;
	}
	
	public static Boolean trueOrNull(boolean val)
	{
		// Gives Boolean.TRUE or null, the reverse of what safeBool reads back with a default.
		return val ? true : null;
	}
	
	public static boolean isWindows() {
		if (OS.indexOf("win") >= 0) {
			return true;
		}
		return false;
	}

	public static boolean isMac() {
		if (OS.indexOf("mac") >= 0) {
			return true;
		}
		return false;
	}

	public static boolean isUnix() {
		if (OS.indexOf("nix") >= 0 || OS.indexOf("nux") >= 0
				|| OS.indexOf("aix") >= 0 || OS.indexOf("sunos") >= 0) {
			return true;
		}
		return false;
	}
	
	public static String SHA1(String input) {
		// Hashes the UTF-8 bytes, so the same text gives the same digest on any platform charset;
		// the result is 40 uppercase hex characters.
		return ClientUtil.SHA1(input.getBytes(Charset.forName("UTF-8")));
	}

	public static String SHA1(byte[] input) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ClientUtil.hexEncode(md.digest(input));
	}

	protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

	public static String hexEncode(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			// Masking with 0xFF turns a negative byte into 0..255, e.g. -1 becomes 255 and encodes
			// as "FF".
			int v = bytes[j] & 0xFF;
			// High nibble first: for 0xAB, v=171, 171>>>4 = 10 gives 'A' and 171&0x0F = 11 gives
			// 'B'.
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}
}
