package com.ibm.oslc.qm.adapter.hpqc.utils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;
import javax.xml.transform.stream.StreamResult;

/**
 * String, URL and HTML helpers of the adapter.
 */
public class Utils {

	/**
	 * Group 1 keeps "<a" and the attributes before the id. The id, with its leading whitespace, is
	 * removed whether it is double-quoted, single-quoted or bare. For example, <a href="x" id="y">
	 * becomes <a href="x">.
	 */
	private static final Pattern LINK_ID = Pattern.compile("(<a\\b[^>]*?)\\s+id\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)", //$NON-NLS-1$
			Pattern.CASE_INSENSITIVE);

	/**
	 * A token is a tag, a run of non-space text or a run of whitespace. The input comes from
	 * cleanHtml, which escapes every bare '<', so every character lands in a token and joining the
	 * tokens rebuilds the text.
	 */
	private static final Pattern DIFF_TOKEN = Pattern.compile("<[^>]*>|[^<\\s]+|\\s+"); //$NON-NLS-1$

	public static boolean isEmpty(String s) {
		// Whitespace-only strings count as empty.
		return s == null || s.trim().length() == 0;
	}

	/**
	 * @return the last segment of the URL path, URL-decoded
	 */
	public static String getLastPathSegment(String url) throws UnsupportedEncodingException {
		// With no '/', lastIndexOf gives -1 and the whole string is taken.
		String segment = url.substring(url.lastIndexOf('/') + 1);
		// '+' is escaped first so that URLDecoder keeps it as a literal plus instead of a space.
		// For example, "a+b%20c" becomes "a+b c".
		return URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Removes the id attributes of the links (&lt;a&gt;) in rich text copied from another server.
	 */
	public static String removeLinkIDs(String html) {
		return LINK_ID.matcher(html).replaceAll("$1"); //$NON-NLS-1$
	}

	/**
	 * Parses HTML as a browser would and writes it back as well-formed XHTML, without scripts,
	 * styles, event handlers and unknown tags.
	 * 
	 * @param bodyOnly true to return only the content of the body, false for a whole html document
	 */
	public static String cleanHtml(String html, boolean bodyOnly) throws IOException {
		final StringBuilder out = new StringBuilder();
		new ParserDelegator().parse(new StringReader(html), new HTMLEditorKit.ParserCallback() {
			// Counts the skipped elements that are currently open. Nothing is written until the
			// count is back to 0, so nested content is dropped too.
			private int skipped;

			@Override
			public void handleStartTag(HTML.Tag tag, MutableAttributeSet attributes, int pos) {
				if (isSkipped(tag)) {
					skipped++;
				} else if (skipped == 0 && isKept(tag)) {
					out.append('<').append(tag);
					appendAttributes(out, attributes);
					out.append('>');
				}
			}

			@Override
			public void handleEndTag(HTML.Tag tag, int pos) {
				if (isSkipped(tag)) {
					skipped--;
				} else if (skipped == 0 && isKept(tag)) {
					out.append("</").append(tag).append('>'); //$NON-NLS-1$
				}
			}

			@Override
			public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attributes, int pos) {
				if (skipped == 0 && isKept(tag)) {
					out.append('<').append(tag);
					appendAttributes(out, attributes);
					out.append("/>"); //$NON-NLS-1$
				}
			}

			@Override
			public void handleText(char[] data, int pos) {
				if (skipped == 0) {
					// The parser hands over decoded text, so it is escaped again before output.
					out.append(escape(new String(data)));
				}
			}
		}, true);
		if (bodyOnly) {
			return out.toString();
		}
		return "<html><body>" + out + "</body></html>"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Compares two HTML texts word by word and returns an HTML page that shows the right text with the
	 * words removed from the left one (class diff-html-removed) and the words added (class
	 * diff-html-added).
	 * 
	 * @param locale the language of the page
	 * @param cssURL the style sheet of the page
	 */
	public static StreamResult diffHTML(String left, String right, Locale locale, String cssURL) throws IOException {
		// A null side is compared as empty text.
		List<String> a = tokens(cleanHtml(left == null ? "" : left, true)); //$NON-NLS-1$
		List<String> b = tokens(cleanHtml(right == null ? "" : right, true)); //$NON-NLS-1$

		// the tokens both texts start and end with, then the longest common subsequence of the rest
		int start = 0;
		while (start < a.size() && start < b.size() && a.get(start).equals(b.get(start))) {
			start++;
		}
		int end = 0;
		// The end is bounded by size minus start so that the common prefix and suffix never
		// overlap. For example, with a = [w] and b = [w, w], start is 1 and end is 0.
		while (end < a.size() - start && end < b.size() - start
				&& a.get(a.size() - 1 - end).equals(b.get(b.size() - 1 - end))) {
			end++;
		}
		List<String> x = a.subList(start, a.size() - end);
		List<String> y = b.subList(start, b.size() - end);
		// lcs[i][j] is the length of the longest common subsequence of x from i and y from j. The
		// extra last row and column stay 0. Memory grows as |x| times |y|.
		int[][] lcs = new int[x.size() + 1][y.size() + 1];
		for (int i = x.size() - 1; i >= 0; i--) {
			for (int j = y.size() - 1; j >= 0; j--) {
				lcs[i][j] = x.get(i).equals(y.get(j)) ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
			}
		}

		StringWriter writer = new StringWriter();
		writer.write("<!DOCTYPE html>\n<html lang=\"" + escape(locale.toLanguageTag()) + "\"><head><meta charset=\"UTF-8\"/>" //$NON-NLS-1$ //$NON-NLS-2$
				+ "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + escape(cssURL) + "\"/></head><body>"); //$NON-NLS-1$ //$NON-NLS-2$
		for (String token : b.subList(0, start)) {
			writer.write(token);
		}
		int i = 0;
		int j = 0;
		while (i < x.size() || j < y.size()) {
			if (i < x.size() && j < y.size() && x.get(i).equals(y.get(j))) {
				writer.write(x.get(i++));
				j++;
			} else if (i < x.size() && (j == y.size() || lcs[i + 1][j] >= lcs[i][j + 1])) {
				writeChange(writer, x.get(i++), "diff-html-removed"); //$NON-NLS-1$
			} else {
				writeChange(writer, y.get(j++), "diff-html-added"); //$NON-NLS-1$
			}
		}
		for (String token : b.subList(b.size() - end, b.size())) {
			writer.write(token);
		}
		writer.write("</body></html>"); //$NON-NLS-1$
		return new StreamResult(writer);
	}

	private static void writeChange(StringWriter writer, String token, String cssClass) {
		if (token.startsWith("<")) { //$NON-NLS-1$
			// markup of one side only: keep the markup of the right text
			if ("diff-html-added".equals(cssClass)) { //$NON-NLS-1$
				writer.write(token);
			}
		} else if (token.trim().length() == 0) {
			writer.write(token);
		} else {
			writer.write("<span class=\"" + cssClass + "\">" + token + "</span>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	private static List<String> tokens(String html) {
		List<String> tokens = new ArrayList<String>();
		Matcher m = DIFF_TOKEN.matcher(html);
		while (m.find()) {
			tokens.add(m.group());
		}
		return tokens;
	}

	private static boolean isSkipped(HTML.Tag tag) {
		return tag == HTML.Tag.SCRIPT || tag == HTML.Tag.STYLE || tag == HTML.Tag.HEAD || tag == HTML.Tag.TITLE;
	}

	private static boolean isKept(HTML.Tag tag) {
		return tag != HTML.Tag.HTML && tag != HTML.Tag.BODY && !(tag instanceof HTML.UnknownTag);
	}

	private static void appendAttributes(StringBuilder out, MutableAttributeSet attributes) {
		Enumeration<?> names = attributes.getAttributeNames();
		while (names.hasMoreElements()) {
			Object name = names.nextElement();
			String key = name.toString().toLowerCase(Locale.ENGLISH);
			String value = String.valueOf(attributes.getAttribute(name));
			// Only names known to Swing's HTML parser are kept. Event handlers ("on…") and
			// javascript: or vbscript: values are dropped.
			if (name instanceof HTML.Attribute && !key.startsWith("on") && !isScriptURL(value)) { //$NON-NLS-1$
				out.append(' ').append(key).append("=\"").append(escape(value)).append('"'); //$NON-NLS-1$
			}
		}
	}

	private static boolean isScriptURL(String value) {
		// Control characters and spaces are removed before the check, so "java\nscript:x" is still
		// caught.
		String v = value.replaceAll("[\\x00-\\x20]", "").toLowerCase(Locale.ENGLISH); //$NON-NLS-1$ //$NON-NLS-2$
		return v.startsWith("javascript:") || v.startsWith("vbscript:"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static String escape(String text) {
		// '&' is replaced first so that the entities made by the later replacements are not
		// escaped a second time.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
	}
}
