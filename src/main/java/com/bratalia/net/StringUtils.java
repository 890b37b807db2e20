package com.bratalia.net;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class StringUtils {

	private static final Pattern PHONE_PATTERN = Pattern.compile("^1\\d{10}$");
	private static final Pattern EMAIL_PATTERN = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	public static boolean isEmpty(CharSequence text) {
		return text == null || text.length() == 0;
	}

	/**
	 * Null, empty and whitespace-only text (full-width spaces included) is blank.
	 */
	public static boolean isBlank(CharSequence text) {
		return isEmpty(text) || trim(text.toString()).length() == 0;
	}

	/**
	 * Like String.trim, but also strips full-width spaces and no-break spaces. Null gives "".
	 */
	public static String trim(String text) {
		if (text == null) {
			return "";
		}
		int start = 0;
		int end = text.length();
		while (start < end && isSpace(text.charAt(start))) {
			start++;
		}
		while (end > start && isSpace(text.charAt(end - 1))) {
			end--;
		}
		return text.substring(start, end);
	}

	/**
	 * Search keywords: trimmed, with every run of inner whitespace folded into one space.
	 */
	public static String normalize(String text) {
		String trimmed = trim(text);
		StringBuilder builder = new StringBuilder(trimmed.length());
		boolean lastSpace = false;
		for (int i = 0; i < trimmed.length(); i++) {
			char c = trimmed.charAt(i);
			if (isSpace(c)) {
				if (!lastSpace) {
					builder.append(' ');
				}
				lastSpace = true;
			} else {
				builder.append(c);
				lastSpace = false;
			}
		}
		return builder.toString();
	}

	/**
	 * One line of chapter text with its leading and trailing blanks removed; a blank line gives
	 * an empty sequence.
	 */
	public static CharSequence normalizeLine(String line) {
		return trim(line);
	}

	public static String join(Object[] items, String separator) {
		StringBuilder builder = new StringBuilder();
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				if (i > 0) {
					builder.append(separator);
				}
				builder.append(items[i]);
			}
		}
		return builder.toString();
	}

	public static String join(int[] items, String separator) {
		StringBuilder builder = new StringBuilder();
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				if (i > 0) {
					builder.append(separator);
				}
				builder.append(items[i]);
			}
		}
		return builder.toString();
	}

	/**
	 * Start index of every occurrence of key in text, left to right and not overlapping.
	 */
	public static ArrayList<Integer> indexesOf(String text, String key) {
		ArrayList<Integer> indexes = new ArrayList<Integer>();
		if (isEmpty(text) || isEmpty(key)) {
			return indexes;
		}
		int index = text.indexOf(key);
		while (index >= 0) {
			indexes.add(index);
			index = text.indexOf(key, index + key.length());
		}
		return indexes;
	}

	/**
	 * Number of leading characters text shares with prefix: ("abcd", "abx") gives 2.
	 */
	public static int matchedPrefixLength(String text, String prefix) {
		if (text == null || prefix == null) {
			return 0;
		}
		int max = Math.min(text.length(), prefix.length());
		int i = 0;
		while (i < max && text.charAt(i) == prefix.charAt(i)) {
			i++;
		}
		return i;
	}

	public static int matchLength(String text, String input) {
		return matchedPrefixLength(text, input);
	}

	/**
	 * UTF-8 URL encoding; null gives "".
	 */
	public static String encode(String text) {
		if (text == null) {
			return "";
		}
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}

	/**
	 * Whether the bytes a percent-encoded name stands for ("%E4%B8%AD" and plain ASCII) are
	 * valid UTF-8; false for null.
	 */
	public static boolean isUtf8(String text) {
		if (text == null) {
			return false;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '%' && i + 2 < text.length()
					&& Character.digit(text.charAt(i + 1), 16) >= 0 && Character.digit(text.charAt(i + 2), 16) >= 0) {
				bytes.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				byte[] raw = String.valueOf(c).getBytes(Charset.forName("UTF-8"));
				bytes.write(raw, 0, raw.length);
			}
		}
		try {
			Charset.forName("UTF-8").newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(bytes.toByteArray()));
			return true;
		} catch (CharacterCodingException e) {
			return false;
		}
	}

	public static boolean isPhoneNumber(CharSequence text) {
		return text != null && PHONE_PATTERN.matcher(trim(text.toString())).matches();
	}

	public static boolean isEmail(CharSequence text) {
		return text != null && EMAIL_PATTERN.matcher(trim(text.toString())).matches();
	}

	private static boolean isSpace(char c) {
		return Character.isWhitespace(c) || c == '\u3000' || c == '\u00a0';
	}
}
