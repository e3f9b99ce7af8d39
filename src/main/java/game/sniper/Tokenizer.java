/*
 * Splits a string on one separator character into a Vector of tokens, which callers read in order
 * through nextToken while remaining counts how many are left.
 */
package game.sniper;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A String Tokenizer class for splitting strings by one char.
 * 
 */
public final class Tokenizer {

	public Vector tokens;
	public Enumeration tokenEnum;
	public int remaining = 0;

	public Tokenizer(String text, char separator) {
		split(text, separator);
	}

	private void split(String text, char separator) {
		int last = 0;
		int next = 0;

		tokens = new Vector();

		next = text.indexOf(separator);
		while (next >= 0) {
			tokens.addElement(text.substring(last, next));
			last = next + 1;
			next = text.indexOf(separator, last);
		}

		// Only a trailing empty piece is dropped, while empty pieces between separators are kept;
		// "a,,b," gives "a", "", "b", so remaining is 3.
		if (!text.substring(last).equals("")) {
			tokens.addElement(text.substring(last));
		}
		remaining = tokens.size();

		tokenEnum = tokens.elements();
	}

	public final String nextToken() {
		// Callers should check that remaining is above zero first, because nextElement throws once
		// the tokens run out.
		remaining--;
		return (String) tokenEnum.nextElement();
	}
}
