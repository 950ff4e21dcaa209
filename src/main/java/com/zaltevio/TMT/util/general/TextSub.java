/*
 * Splits a string on a separator character and returns one piece, counting from 1, such as the
 * ticket codes within records sent by the server.
 */
package com.zaltevio.TMT.util.general;

/**
 * Piece handling for the delimited strings the server and the ticket records use.
 */
public class TextSub {

	/**
	 * Returns the n-th piece (counted from 1) of s between separators, or "" when there is none.
	 */
	public static String getPieceElement(String s, char sep, int n) {
		if (s == null || n < 1)
			return "";
		int start = 0;
		// Each pass moves start just past the next separator. For "a~b~c" with n=2, start becomes
		// 2 and the result is "b".
		for (int i = 1; i < n; i++) {
			start = s.indexOf(sep, start);
			if (start < 0)
				return "";
			start++;
		}
		int end = s.indexOf(sep, start);
		return end < 0 ? s.substring(start) : s.substring(start, end);
	}
}
