package com.torrorio.sgbuses;

/**
 * State shared by every screen: the last location fix that LocationFixerService stored, and text
 * helpers for the upper-case names in the bus guide database.
 */
public class Global {
	/** Last known position; 0 while no fix has been stored. */
	public static double latitude;
	public static double longitude;

	/** True once a fix has been stored. */
	public static boolean locAvailable;

	/**
	 * Upper-cases the first letter of each word and lower-cases the rest, e.g. "ORCHARD RD"
	 * becomes "Orchard Rd". A null name throws NullPointerException.
	 */
	public static String capitalizeFirstLetters(String text) {
		StringBuilder result = new StringBuilder(text.length());
		boolean startOfWord = true;
		for (char c : text.toCharArray()) {
			result.append(startOfWord ? Character.toUpperCase(c) : Character.toLowerCase(c));
			// Any whitespace starts a new word, but punctuation does not, so "OPP ST.ANDREW"
			// becomes "Opp St.andrew". An empty name returns "".
			startOfWord = Character.isWhitespace(c);
		}
		return result.toString();
	}
}
