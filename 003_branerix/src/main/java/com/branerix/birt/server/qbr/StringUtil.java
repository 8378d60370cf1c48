/*
 * Static string helpers for building JavaScript literals, XML-escaped text, identifiers and
 * delimited lists, plus a width estimate for column labels. The escape overloads all lead into the
 * four-argument escape, which prefixes chosen characters and then passes the result through
 * jsUniCode; jsSingleQuoted, jsDoubleQuoted and jsTextArray build on that chain. The join and
 * replace overloads each delegate to one worker, while split, normalize and getColumnLabelWidth
 * stand alone. No state is shared; the only field is a constant.
 */
package com.branerix.birt.server.qbr;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public abstract class StringUtil {

	private static final String EMPTY_STRING = "";

	/**
	 * The private constructor together with the abstract modifier keeps the class from being
	 * instantiated; every member is static.
	 */
	private StringUtil() {}

	/**
	 * The prefix character defaults to a backslash.
	 */
	public static String escape(String s, char escapeChar) {
		return escape(s, new char[] { escapeChar }, '\\');
	}

	public static String escape(String s, char escapeChar, char substituteChar) {
		return escape(s, new char[] { escapeChar }, substituteChar);
	}

	public static String escape(String s, char escapeChars[]) {
		return escape(s, escapeChars, '\\');
	}

	/**
	 * Each character in escapeChars, and each occurrence of substituteChar itself, gets
	 * substituteChar inserted before it, so the prefix stays unambiguous: with a quote and a
	 * backslash, a'b becomes a\'b and a\b becomes a\\b. Null or empty input is returned as is,
	 * before any Unicode escaping.
	 */
	public static String escape(String s, char escapeChars[], char substituteChar) {
		if (isEmpty(s))
			return s;
		StringBuffer tempBuffer = new StringBuffer();
		int len = s.length();
		for (int i = 0; i < len; i++) {
			char curChar = s.charAt(i);
			if (inCharArray(escapeChars, curChar) || curChar == substituteChar)
				tempBuffer.append(substituteChar);
			tempBuffer.append(curChar);
		}

		// Unicode escaping runs only after prefixing, so the backslash-u escapes it produces are
		// not themselves prefixed.
		return jsUniCode(tempBuffer.toString());
	}

	private static boolean inCharArray(char[] characters, char character) {
		for (int i = 0; i < characters.length; i++) {
			if (characters[i] == character)
				return true;
		}

		return false;
	}

	/**
	 * Characters below 0x80 are copied unchanged, and every other char becomes a backslash-u
	 * escape with four uppercase hex digits; U+00E9 gives hex e9, which formatHex pads to 00E9.
	 * Supplementary characters arrive as two surrogate chars and so become two escapes.
	 */
	public static String jsUniCode(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < '\u0080')
				sb.append(c);
			else
				sb.append("\\u" + formatHex(Integer.toHexString(c), 4));
		}

		return sb.toString();
	}

	/**
	 * Left-pads with zeros up to length and uppercases; a value already at least length long is
	 * kept whole, not truncated.
	 */
	private static String formatHex(String hexValue, int length) {
		StringBuffer tempBuffer = new StringBuffer();
		for (int i = 0; i < length - hexValue.length(); i++)
			tempBuffer.append("0");

		tempBuffer.append(hexValue);
		return tempBuffer.toString().toUpperCase();
	}

	/**
	 * Spaces are dropped, any other character that is not a letter or digit becomes an underscore,
	 * and the result is uppercased: my field-1 becomes MYFIELD_1.
	 */
	public static String stringToIdentifier(String s) {
		StringBuffer sb = new StringBuffer();
		int i = 0;
		for (int sLength = s.length(); i < sLength;) {
			if (s.charAt(i) != ' ')
				sb.append(Character.isLetterOrDigit(s.charAt(i)) ? s.charAt(i) : '_');
			i++;
		}
		return sb.toString().toUpperCase();
	}

	public static String jsSingleQuoted(String in) {
		return "'" + escape(in, '\'') + "'";
	}

	public static String jsDoubleQuoted(String in) {
		return "\"" + escape(in, '"') + "\"";
	}

	/**
	 * Builds a JavaScript array literal of single-quoted lines, splitting on CR and treating CR LF
	 * as one break; a lone LF is not a separator and stays inside its line. a CR LF b yields
	 * ['a','b'], and an empty string yields [''].
	 */
	public static String jsTextArray(String lines) {
		int lastIndex = 0;
		String output = "[";
		for (int index = lines.indexOf('\r', lastIndex); index >= 0; index = lines.indexOf('\r', lastIndex)) {
			output = output + jsSingleQuoted(lines.substring(lastIndex, index)) + ",";
			lastIndex = index + 1;
			if (lastIndex < lines.length() && lines.charAt(lastIndex) == '\n')
				lastIndex++;
		}

		output = output + jsSingleQuoted(lines.substring(lastIndex, lines.length())) + "]";
		return output;
	}

	/**
	 * Splits on one delimiter character, skipping leading delimiters and collapsing runs, so no
	 * empty tokens are returned; one trailing delimiter is removed first. Trace for a,,b,: the
	 * trailing comma goes, a is added at stop 1, start skips to 3, no further delimiter is found
	 * and b is added, giving [a, b]. Empty or all-delimiter input gives an empty Vector.
	 */
	public static Vector split(String input, char delim) {
		if (input.endsWith(delim + ""))
			input = input.substring(0, input.length() - 1);
		int start = 0;
		// slen is the index of the last character; the loop ends when no delimiter remains or the
		// next one sits at that index.
		int slen = input.length() - 1;
		Vector v = new Vector();
		for (; input.substring(start).length() > 0 && input.charAt(start) == delim; start++)
			;
		if (input.substring(start).length() == 0)
			return v;
		int stop = input.indexOf(delim, start);
		if (stop == -1)
			v.addElement(input.substring(start));
		else {
			boolean done = false;
			while (!done) {
				v.addElement(input.substring(start, stop));
				if (stop < slen) {
					for (start = stop + 1; input.charAt(start) == delim && start < slen; start++)
						;
					stop = input.indexOf(delim, start);
				}
				if (stop == -1) {
					if (start <= slen)
						v.addElement(input.substring(start));
					done = true;
				}
				// When the next delimiter is the last character, the text between start and it is
				// added unless start already sits on it, as with a,,, which yields only [a].
				if (stop == slen) {
					if (start != stop)
						v.addElement(input.substring(start, stop));
					done = true;
				}
			}
		}
		return v;
	}

	/**
	 * Unlike the char version, empty tokens before or between delimiters are kept, while an empty
	 * remainder after the last delimiter is dropped: a::::b split on :: gives [a, , b], and ::a
	 * gives [, a].
	 */
	public static final Vector split(String str, String delim) {
		Vector vec = new Vector();
		int dl = delim.length();
		int i = str.indexOf(delim);
		while (i > -1) {
			vec.addElement(str.substring(0, i));
			str = str.substring(i + dl);
			i = str.indexOf(delim);
		}
		if (str != null && !str.equals(""))
			vec.addElement(str);
		return vec;
	}

	/**
	 * Elements go through StringBuffer.append(Object), so a null element becomes the text null;
	 * delim is placed only between elements, and a null Vector or delim yields an empty string.
	 */
	public static final String join(Vector vec, String delim) {
		if (vec == null || delim == null)
			return "";
		StringBuffer toRet = new StringBuffer();
		for (Enumeration e = vec.elements(); e.hasMoreElements();) {
			Object el = e.nextElement();
			toRet.append(el);
			if (e.hasMoreElements())
				toRet.append(delim);
		}

		return toRet.toString();
	}

	/**
	 * Copies the array into a Vector so both join overloads follow the same rules.
	 */
	public static final String join(String a[], String delim) {
		if (a == null || delim == null)
			return "";
		Vector v = new Vector();
		for (int i = 0; i < a.length; i++)
			v.addElement(a[i]);
		return join(v, delim);
	}

	public static String replace(String string, String oldStr, String newStr) {
		return replace(string, oldStr, newStr, 0);
	}

	/**
	 * The search starts at startIdx, but everything before the first match is copied unchanged, so
	 * text before startIdx is kept: replace(aXbXc, X, -, 2, false) finds X at 3 and gives aXb-c.
	 * With replaceFirstOnly the loop exits after one substitution. Null input returns null; no
	 * match returns the input text.
	 */
	public static String replace(String string, String oldStr, String newStr, int startIdx, boolean replaceFirstOnly) {
		if (string == null)
			return null;
		int begIdx = 0;
		int idx = string.indexOf(oldStr, startIdx);
		StringBuffer sbuf = new StringBuffer();
		if (idx != -1) {
			do {
				sbuf.append(string.substring(begIdx, idx) + newStr);
				begIdx = idx + oldStr.length();
				if (!replaceFirstOnly)
					idx = string.indexOf(oldStr, begIdx);
				if (idx == -1 || replaceFirstOnly)
					break;
			} while (true);
			sbuf.append(string.substring(begIdx, string.length()));
		} else {
			sbuf.append(string);
		}
		return sbuf.toString();
	}

	public static String replace(String string, String oldStr, String newStr, int startIdx) {
		return replace(string, oldStr, newStr, startIdx, false);
	}

	/**
	 * Returns the 1-based index-th token; StringTokenizer treats each character of delim as a
	 * separator and skips empty tokens, so a,,b with index 2 gives b. An index outside the token
	 * range returns the whole original string.
	 */
	public static String getStringPart(String originalString, int index, String delim) {
		StringTokenizer tokenizer = new StringTokenizer(originalString, delim);
		int i = 1;
		for (; tokenizer.hasMoreTokens(); i++) {
			String nextToken = tokenizer.nextToken();
			if (i == index)
				return nextToken;
		}

		return originalString;
	}

	/**
	 * Escapes text for markup: the four markup characters become entities, newline, carriage
	 * return and tab become numeric references such as &#10;, and other control characters below
	 * space are dropped. Null yields an empty string.
	 */
	public static String normalize(String s) {
		StringBuffer str = new StringBuffer();
		int len = s != null ? s.length() : 0;
		for (int i = 0; i < len; i++) {
			char ch = s.charAt(i);
			switch (ch) {
				case '<':
					str.append("&lt;");
					break;

				case '>':
					str.append("&gt;");
					break;

				case '&':
					str.append("&amp;");
					break;

				case '"':
					str.append("&quot;");
					break;

				case '\n':
				case '\r':
				case '\t':
					str.append("&#");
					str.append(Integer.toString(ch));
					str.append(';');
					break;

				default:
					if (ch < ' ')
						break;
					str.append(ch);
					break;
			}
		}

		return str.toString();
	}

	public static String escapeNonAscii(String s) {
		return jsUniCode(s);
	}

	/**
	 * Estimates display width at 0.86 units per character, rounded up. A label with <br>, or
	 * failing that a newline, is split at the first break and the wider part wins, recursively:
	 * ab<br>abcdef gives max(2, 6) = 6.
	 */
	public static int getColumnLabelWidth(String label) {
		if (label != null && label.length() > 0) {
			String brTag = "<br>";
			int bIndex = label.indexOf(brTag);
			if (bIndex == -1) {
				brTag = "\n";
				bIndex = label.indexOf(brTag);
			}
			if (bIndex >= 0) {
				int bLabelWidth1 = getColumnLabelWidth(label.substring(0, bIndex));
				int bLabelWidth2 = getColumnLabelWidth(label.substring(bIndex + brTag.length(), label.length()));
				return Math.max(bLabelWidth1, bLabelWidth2);
			}
			double avgCharWidth = 0.86D;
			int width = 0;
			// A leading and a trailing double quote each take one unit off, checked on the whole
			// label before field tags are removed: a quoted Hi of four characters gives -2 +
			// ceil(3.44) = 2.
			if (label.charAt(0) == '"')
				width--;
			if (label.charAt(label.length() - 1) == '"')
				width--;
			// For each <field tag the text before it is measured, then the integer read from 14
			// characters past the tag start up to the next > is added as is, and scanning
			// continues after the first remaining </field>.
			for (int idx = label.indexOf("<field "); idx >= 0; idx = label.indexOf("<field ")) {
				width += (int) Math.ceil(idx * avgCharWidth);
				int end = label.indexOf(">", idx);
				int end2 = label.indexOf("</field>");
				String wStr = label.substring(idx + 14, end);
				width += Integer.parseInt(wStr);
				label = label.substring(end2 + 8);
			}

			// Text after the last field tag; Hello alone gives ceil(5 x 0.86) = ceil(4.3) = 5.
			width += (int) Math.ceil(label.length() * avgCharWidth);
			return width;
		}
		return 0;
	}

	/**
	 * Only null and the zero-length string count as empty; whitespace does not.
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.equals("");
	}

	public static boolean notEmpty(String s) {
		return !isEmpty(s);
	}

}
