/*
 * Validates numeric text by matching all of it against a regular expression chosen by editor input
 * type, from a static map filled once when the class loads.
 */
package com.ixdezo.gui.proptable.editors;

import com.ixdezo.gui.proptable.EditorInputType;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class NumberFieldValidator {

	/**
	 * Every pattern is built from optional digit runs, so the empty string passes each unsigned
	 * and signed form, and a lone "." passes the decimal forms.
	 */
	private static Pattern unsignedDecimalPattern = Pattern.compile("\\d*\\.?\\d*");
	private static Pattern unsignedIntPattern = Pattern.compile("\\d*");
	
	private static Pattern signedDecimalPattern = Pattern.compile("(-)?\\d*\\.?\\d*");
	private static Pattern signedIntPattern = Pattern.compile("(-)?\\d*");
	
	/**
	 * The neg-only forms require a leading minus, so "-" alone passes but "5" fails.
	 */
	private static Pattern negOnlyDecimalPattern = Pattern.compile("(-)\\d*\\.?\\d*");
	private static Pattern negOnlyIntPattern = Pattern.compile("(-)\\d*");
	
	private static Map<EditorInputType, Pattern> regexPatternMap = new HashMap<EditorInputType, Pattern>();
	static {
		regexPatternMap.put(EditorInputType.NUMERIC_UNSIGNED_DECIMAL, unsignedDecimalPattern);
		regexPatternMap.put(EditorInputType.NUMERIC_SIGNED_DECIMAL, signedDecimalPattern);
		regexPatternMap.put(EditorInputType.NUMERIC_UNSIGNED_INT, unsignedIntPattern);
		regexPatternMap.put(EditorInputType.NUMERIC_SIGNED_INT, signedIntPattern);
		regexPatternMap.put(EditorInputType.NUMERIC_NEG_ONLY_DECIMAL, negOnlyDecimalPattern);
		regexPatternMap.put(EditorInputType.NUMERIC_NEG_ONLY_INT, negOnlyIntPattern);
	}
	
	public boolean validate(String value, EditorInputType inputType) {
		if (value == null) {
			return false;
		}		
		String txt = value.toString();
		// An input type with no entry in the map, including null, makes validation fail.
		Pattern pattern = regexPatternMap.get(inputType);
		if (pattern != null) {
			// The match must cover the whole text, so "-3.5" passes the signed decimal pattern
			// while "1.2.3" fails every pattern.
			return pattern.matcher(txt).matches();
		}
		return false;
	}
}
