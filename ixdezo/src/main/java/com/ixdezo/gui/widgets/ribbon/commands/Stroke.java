/*
 * Models a keyboard shortcut as modifier flags plus a list of non-modifier key names. A stroke is
 * built either from an SWT key event or from a "+"-separated string. The "main" modifier stands
 * for Ctrl off Mac and Cmd on Mac, based on getOS, which detects the platform once and caches it
 * in a static field. toString renders a normalized label, and compareTo orders strokes with more
 * modifiers first.
 */
package com.ixdezo.gui.widgets.ribbon.commands;

import com.ixdezo.gui.widgets.ribbon.config.Binding;

import java.util.ArrayList;
import java.util.Collections;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;

public class Stroke implements Comparable<Stroke> {
	/**
	 * Platform classes returned by getOS.
	 */
	public enum OSType {
		Windows, MacOS, Linux, Other
	}
	
	/**
	 * Builds sample strokes from strings, sorts them with compareTo and prints their toString
	 * forms, showing the resulting order.
	 */
	public static void main(String... args) {
		ArrayList<Stroke> strokes = new ArrayList<Stroke>();
		strokes.add(new Stroke("Main+t"));
		strokes.add(new Stroke("Alt+s"));
		strokes.add(new Stroke("Shift+Alt+b"));
		strokes.add(new Stroke("Ctrl+Alt+b"));
		strokes.add(new Stroke("Alt+Ctrl+a"));
		strokes.add(new Stroke("Alt+Ctrl+Shift+a"));
		strokes.add(new Stroke("Alt+F11"));
		strokes.add(new Stroke("Ctrl+End"));
		strokes.add(new Stroke("Ctrl+Div"));
		strokes.add(new Stroke("Ctrl+Shift+Plus"));
		Collections.sort(strokes);
		System.out.println(strokes.toString());
	}
	
	private boolean ctrl;
	private boolean shift;
	private boolean alt;
	private boolean cmd;
	
	/**
	 * Derived from ctrl and cmd in both constructors: true for Ctrl off Mac and for Cmd on Mac.
	 */
	private boolean main; // Ctrl -or- Cmd on Mac

	/**
	 * Upper-case names of the non-modifier keys, in the order given.
	 */
	private ArrayList<String> nonModifiers = new ArrayList<String>(2);
	
	/**
	 * Attached through setBinding; equals and compareTo ignore it.
	 */
	private Binding binding;
	
	// Detected once per application
	protected static OSType detectedOS;
	
	/**
	 * Default empty stroke
	 */
	public Stroke() {
	}
	
	/**
	 * Construct stroke from given SWT event (Win and Mac)
	 * 
	 * @param evt the SWT event to construct stroke from
	 */
	public Stroke(Event evt) {
		// The modifier flags come from stateMask. With no character, the key is a non-printing one
		// named from its keyCode. Keys missing from the list add nothing, so pressing only a
		// modifier leaves the stroke incomplete.
		this();
		ctrl = (evt.stateMask & SWT.CTRL) == SWT.CTRL;
		shift = (evt.stateMask & SWT.SHIFT) == SWT.SHIFT;
		alt = (evt.stateMask & SWT.ALT) == SWT.ALT;
		cmd = (evt.stateMask & SWT.COMMAND) == SWT.COMMAND;
		main = ctrl && getOS() != OSType.MacOS || cmd && getOS() == OSType.MacOS;
		if (evt.character == 0) {
			if (evt.keyCode == SWT.END) nonModifiers.add("END");
			else if (evt.keyCode == SWT.HOME) nonModifiers.add("HOME");
			else if (evt.keyCode == SWT.INSERT) nonModifiers.add("INS");
			else if (evt.keyCode == SWT.DEL) nonModifiers.add("DEL");
			else if (evt.keyCode == SWT.CR) nonModifiers.add("ENTER");
			else if (evt.keyCode == SWT.PAUSE) nonModifiers.add("PAUSE");
			else if (evt.keyCode == SWT.SCROLL_LOCK) nonModifiers.add("SCROLLOCK");
			else if (evt.keyCode == SWT.ARROW_DOWN) nonModifiers.add("DOWN");
			else if (evt.keyCode == SWT.ARROW_UP) nonModifiers.add("UP");
			else if (evt.keyCode == SWT.ARROW_LEFT) nonModifiers.add("LEFT");
			else if (evt.keyCode == SWT.ARROW_RIGHT) nonModifiers.add("RIGHT");
			else if (evt.keyCode == SWT.PAGE_DOWN) nonModifiers.add("PAGEDOWN");
			else if (evt.keyCode == SWT.PAGE_UP) nonModifiers.add("PAGEUP");
			else if (evt.keyCode == SWT.F1) nonModifiers.add("F1");
			else if (evt.keyCode == SWT.F2) nonModifiers.add("F2");
			else if (evt.keyCode == SWT.F3) nonModifiers.add("F3");
			else if (evt.keyCode == SWT.F4) nonModifiers.add("F4");
			else if (evt.keyCode == SWT.F5) nonModifiers.add("F5");
			else if (evt.keyCode == SWT.F6) nonModifiers.add("F6");
			else if (evt.keyCode == SWT.F7) nonModifiers.add("F7");
			else if (evt.keyCode == SWT.F8) nonModifiers.add("F8");
			else if (evt.keyCode == SWT.F9) nonModifiers.add("F9");
			else if (evt.keyCode == SWT.F10) nonModifiers.add("F10");
			else if (evt.keyCode == SWT.F11) nonModifiers.add("F11");
			else if (evt.keyCode == SWT.F12) nonModifiers.add("F12");
			else if (evt.keyCode == SWT.F13) nonModifiers.add("F13");
			else if (evt.keyCode == SWT.F14) nonModifiers.add("F14");
			else if (evt.keyCode == SWT.F15) nonModifiers.add("F15");
			else if (evt.keyCode == SWT.F16) nonModifiers.add("F16");
			else if (evt.keyCode == SWT.F17) nonModifiers.add("F17");
			else if (evt.keyCode == SWT.F18) nonModifiers.add("F18");
			else if (evt.keyCode == SWT.F19) nonModifiers.add("F19");
			else if (evt.keyCode == SWT.F20) nonModifiers.add("F20");
		} else {
			// Printable and control characters map to names. The fallback uses keyCode rather than
			// character, because with Ctrl held the character can be a control code while keyCode
			// still holds the letter: Ctrl+a gives "A".
			if (evt.character == SWT.CR) nonModifiers.add("ENTER");
			else if (evt.character == SWT.BS) nonModifiers.add("BACKSPACE");
			else if (evt.character == SWT.TAB) nonModifiers.add("TAB");
			else if (evt.character == SWT.ESC) nonModifiers.add("ESCAPE");
			else if (evt.character == ' ') nonModifiers.add("SPACE");
			else if (evt.character == '+') nonModifiers.add("PLUS");
			else if (evt.character == '-') nonModifiers.add("MINUS");
			else if (evt.character == '*') nonModifiers.add("MUL");
			else if (evt.character == '/') nonModifiers.add("DIV");
			else if (evt.character == SWT.DEL) nonModifiers.add("DEL");
			else nonModifiers.add((""+(char)evt.keyCode).toUpperCase());
		}
	}

	/**
	 * Creates a stroke from a string representation
	 * 
	 * @param stroke String representation to create Stroke from
	 */
	public Stroke(String stroke) {
		this();
		// Parts are split on "+", so a plus key must be written as "Plus". Modifier names match
		// case-insensitively, and every other part becomes an upper-cased key name.
		String[] parts = stroke.split("\\+");
		for (String part: parts) {
			if (part.equalsIgnoreCase("shift")) shift = true;
			else if (part.equalsIgnoreCase("ctrl")) ctrl = true;
			else if (part.equalsIgnoreCase("main")) {
				// Main maps to Cmd on Mac and Ctrl elsewhere: on Windows, "Main+t" sets ctrl,
				// leaves cmd false, and prints as "Ctrl+T".
				main = true;
				cmd = getOS() == OSType.MacOS;
				ctrl = getOS() != OSType.MacOS;
			} else if (part.equalsIgnoreCase("alt")) alt = true;
			else if (part.equalsIgnoreCase("cmd")) cmd = true;
			else nonModifiers.add(part.toUpperCase());
		}
		// main is recomputed from ctrl and cmd, so on Windows "Ctrl+x" also sets main and equals
		// "Main+x", while on Mac a plain Ctrl keeps main false.
		main = ctrl && getOS() != OSType.MacOS || cmd && getOS() == OSType.MacOS;
	}

	public boolean isCtrl() {
		return ctrl;
	}

	public boolean isShift() {
		return shift;
	}

	public boolean isAlt() {
		return alt;
	}

	public boolean isCmd() {
		return cmd;
	}

	public boolean isMain() {
		return main;
	}

	@Override
	public String toString() {
		// The output order is fixed regardless of input order: Shift, Alt, then the main or
		// Ctrl/Cmd modifier, then the keys. On Windows, "Alt+Ctrl+Shift+a" prints
		// "Shift+Alt+Ctrl+A".
		StringBuffer buf = new StringBuffer();
		if (shift) append(buf, "Shift");
		if (alt) append(buf, "Alt");
		// When main is set, only the platform's name for it is printed, so Ctrl is not written
		// twice on Windows.
		if (main) append(buf, getOS() == OSType.MacOS ? "Cmd" : "Ctrl");
		else {
			if (ctrl) append(buf, "Ctrl");
			if (cmd) append(buf, "Cmd");
		}
		for (String nonMod: nonModifiers) {
			append(buf, nonMod);
		}
		return buf.toString();
	}
	private void append(StringBuffer buf, String part) {
		append(buf, part, "+");
	}
	
	/**
	 * The separator goes only between parts, never before the first.
	 */
	private void append(StringBuffer buf, String part, String sep) {
		if (buf.length() > 0) buf.append(sep);
		buf.append(part);
	}

	@Override
	public boolean equals(Object obj) {
		// Compares shift, ctrl, alt, main and the ordered key names; cmd counts only through main,
		// and the binding is not compared.
		Stroke other = (Stroke)obj;
		boolean res = this.shift == other.shift && this.ctrl == other.ctrl && this.alt == other.alt && this.main == other.main 
				&& this.nonModifiers.size() == other.nonModifiers.size() && this.nonModifiers.equals(other.nonModifiers);
		return res;
	}

	/**
	 * Complete once at least one non-modifier key is present, so "Ctrl" alone is not complete.
	 */
	public boolean isComplete() {
		if (nonModifiers.size() > 0) return true;
		return false;
	}

	public boolean matches(Event evt) {
		boolean res = false;
		return res;
	}

	/**
	 * main is counted on top of ctrl or cmd, so on Windows Ctrl+End counts 2, the same as
	 * Shift+Alt+b.
	 */
	private int modifierCount() {
		int mod = 0;
		if (ctrl) mod++;
		if (shift) mod++;
		if (alt) mod++;
		if (main) mod++;
		return mod;
	}

	public void setBinding(Binding binding) {
		this.binding = binding;
	}

	public Binding getBinding() {
		return binding;
	}

	@Override
	public int compareTo(Stroke other) {
		// The arguments are reversed, so strokes with more modifiers sort first. Ties put strokes
		// with ctrl, then shift, alt and main ahead of those without. Key names are then compared
		// alphabetically, and a shorter key list sorts before a longer one that shares its prefix.
		int res = Integer.compare(other.modifierCount(), modifierCount());
		if (res == 0) {
			res = Boolean.compare(other.ctrl, this.ctrl);
			if (res == 0) {
				res = Boolean.compare(other.shift, this.shift);
				if (res == 0) {
					res = Boolean.compare(other.alt, this.alt);
					if (res == 0) {
						res = Boolean.compare(other.main, this.main);
						if (res == 0) {
							for (int i = 0; i < this.nonModifiers.size() && i < other.nonModifiers.size(); i++) {
								res = this.nonModifiers.get(i).compareTo(other.nonModifiers.get(i));
								if (res != 0) return res;
							}
							res = Integer.compare(this.nonModifiers.size(), other.nonModifiers.size());
						}
					}
				}
			}
		}
		return res;
	}
	
	public static OSType getOS() {
		if (detectedOS == null) {
			// A missing os.name falls back to "generic", which gives Other. Mac is tested before
			// Windows because "darwin" contains "win".
			String OS = (System.getProperty("os.name", "generic")).toLowerCase();
			if ((OS.indexOf("mac") >= 0) || (OS.indexOf("darwin") >= 0)) {
				detectedOS = OSType.MacOS;
			} else if (OS.indexOf("win") >= 0) {
				detectedOS = OSType.Windows;
			} else if (OS.indexOf("nux") >= 0) {
				detectedOS = OSType.Linux;
			} else {
				detectedOS = OSType.Other;
			}
		}
		return detectedOS;
	}
}
