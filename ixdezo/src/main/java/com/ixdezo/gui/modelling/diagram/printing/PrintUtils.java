package com.ixdezo.gui.modelling.diagram.printing;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Static registry of paper sizes given in centimetres, plus the locale-based default.
 */
public class PrintUtils {

	/** Constant factor to translate cm to inches and back */
	public static double INCH = 2.54;
	
	/** Paper size constants */
	public static String PAPER_A4 = "A4";
	public static String PAPER_A3 = "A3";
	public static String PAPER_A2 = "A2";
	public static String PAPER_A1 = "A1";
	public static String PAPER_A0 = "A0";
	public static String PAPER_LETTER = "Letter";
	public static String PAPER_LEDGER = "Ledger";
	
	/** Registry for all paper sizes */
	private static HashMap<String, PaperSize> sizes = new LinkedHashMap<String, PaperSize>();
	
	/** Metric system on/off */
	public static boolean isMetric = true;
	
	/** Default paper size on locale */
	private static PaperSize defaultSize;
	
	// Populate all actual paper sizes
	static {
		// Determine metric system
		PrintUtils.isMetric = PrintUtils.isMetric();
		
		// Populate paper size registry
		sizes.put(PAPER_A4, new PaperSize(PAPER_A4, 21.0, 29.7, true));
		sizes.put(PAPER_A3, new PaperSize(PAPER_A3, 29.7, 42.0, true));
		sizes.put(PAPER_A2, new PaperSize(PAPER_A2, 42.0, 59.4, true));
		sizes.put(PAPER_A1, new PaperSize(PAPER_A1, 59.4, 84.1, true));
		sizes.put(PAPER_A0, new PaperSize(PAPER_A0, 84.1, 118.9, true));
		sizes.put(PAPER_LETTER, new PaperSize(PAPER_LETTER, 21.59, 27.94, false));
		// Ledger is 43.18 x 27.94 cm (17 x 11 in), the only entry wider than tall.
		sizes.put(PAPER_LEDGER, new PaperSize(PAPER_LEDGER, 43.18, 27.94, false));
	}
	
	/**
	 * Returns all paper sizes available
	 * @return
	 */
	public static Collection<PaperSize> getPaperSizes() {
		return PrintUtils.sizes.values();
	}
	
	/**
	 * Returns the paper size matching the current locale
	 * @return
	 */
	public static PaperSize getDefaultPaperSize() {
		// Without a set default this falls back to A4 for metric locales and Letter otherwise.
		if (PrintUtils.defaultSize == null) {
			if (PrintUtils.isMetric) {
				return PrintUtils.sizes.get(PAPER_A4);
			} else {
				return PrintUtils.sizes.get(PAPER_LETTER);
			}
		} else {
			return PrintUtils.defaultSize;
		}
	}
	
	/**
	 * Returns the paper size for the given string, or the default on null or no match
	 */
	public static PaperSize find(String name) {
		PaperSize match = PrintUtils.getDefaultPaperSize();
		
		if (name != null) {
			for(PaperSize size : PrintUtils.getPaperSizes()) {
				// Only the input is trimmed, and the match is case-sensitive, so "a4" returns the
				// default.
				if (size.toString().equals(name.trim())) {
					match = size;
					break;
				}
			}
		}
		
		return match;
	}
	
	/**
	 * Finds out wether or not this program has been started inside the U.S. or Canada.
	 * There is a default way how to determine wether or not metric system is used.
	 * Furthermore the default paper size used to match the size used in the local country.
	 * @return True if metric system is used, otherwise false.
	 */
	private static boolean isMetric() {
		//Test if locale is the U.S.
		String defaultCountry = Locale.getDefault().getCountry();
		
		//Check locale parameter for US-like country
		if (defaultCountry != null && (defaultCountry.equals(Locale.US.getCountry()) || defaultCountry.equals(Locale.CANADA.getCountry())))
			return false;
		
		return true;
	}
}
