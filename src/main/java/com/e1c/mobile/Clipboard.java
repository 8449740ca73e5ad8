/*
 * Reads and writes the system clipboard for plain text, HTML text, dates and numbers. On Honeycomb
 * and later, the clipboard classes are reached by reflection. A typed value is stored as one clip
 * item whose description lists the kind's MIME type plus text/plain, and the value travels as the
 * last path segment of a content URI. On older systems the clipboard holds only text, so the kind
 * is marked by a "date:" or "numeric:" prefix in the stored string. In the reflective branches any
 * Throwable is caught and ignored, so a failure shows as false, null or no change.
 */
package com.e1c.mobile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class Clipboard {
	/**
	 * Kind codes passed to hasType; a code outside these three leaves its result false on either
	 * branch.
	 */
	static final int ePlainText = 0;
	static final int eDate = 1;
	static final int eNumeric = 2;

	static final String TEXT_PLAIN_MIMETYPE = "text/plain";
	static final String TEXT_HTML_MIMETYPE = "text/html";
	static final String DATE_MIMETYPE = "com.e1c.mobile/date";
	static final String NUMERIC_MIMETYPE = "com.e1c.mobile/numeric";
	/**
	 * Markers put in front of the value on pre-Honeycomb systems, so a number 42 is stored as the
	 * text "numeric:42".
	 */
	static final String DATE_TYPE = "date:";
	static final String NUMERIC_TYPE = "numeric:";

	/**
	 * Tells whether the clipboard currently holds a value of the given kind, by asking the clip
	 * description whether it lists the matching MIME type.
	 */
	static public boolean hasType(int type) {

		boolean result = false;

		// Without an activity there is no context to reach the clipboard service, so every kind
		// reports false.
		if(App.sActivity == null) {
			return result;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try	{
				Class<?> ClipboardManager = Class.forName("android.content.ClipboardManager");
				Method hasPrimaryClip = ClipboardManager.getMethod("hasPrimaryClip");
				Object clipman = App.sActivity.getSystemService(Context.CLIPBOARD_SERVICE);

				// With no primary clip, the description is never read and the result stays false.
				if((Boolean)hasPrimaryClip.invoke(clipman)) {
					Method getPrimaryClipDescription = ClipboardManager.getMethod("getPrimaryClipDescription");
					Class<?> ClipDescription = Class.forName("android.content.ClipDescription");
					Object clipdescr = getPrimaryClipDescription.invoke(clipman);
					Method hasMimeType = ClipDescription.getMethod("hasMimeType", String.class);
					switch(type) {
						case ePlainText: {
							// setComplexData lists text/plain alongside every other type, so a
							// date or numeric clip written by this class also answers true here,
							// unlike the older branch.
							result = (Boolean) hasMimeType.invoke(clipdescr, TEXT_PLAIN_MIMETYPE);
							break;
						}
						case eDate: {
							result = (Boolean) hasMimeType.invoke(clipdescr, DATE_MIMETYPE);
							break;
						}
						case eNumeric: {
							result = (Boolean) hasMimeType.invoke(clipdescr, NUMERIC_MIMETYPE);
							break;
						}
					}
				}
			}
			catch(Throwable t) {

			}
		}
		else {
			// Older systems only keep text, so the kind is inferred from the marker prefix.
			// Unmarked non-empty text counts as plain text. The empty prefix reads the whole text,
			// marker included.
			String data = getComplexData(TEXT_PLAIN_MIMETYPE, "");

			if(data == null || data.isEmpty()) {
				result = false;
			}
			else {
				if (data.startsWith(DATE_TYPE)) {
					result = (type == eDate);
				} else if (data.startsWith(NUMERIC_TYPE)) {
					result = (type == eNumeric);
				} else {
					result = (type == ePlainText);
				}
			}
		}

		return result;
	}

	/**
	 * Returns the value stored under mimeType, or null when it is absent. The newer branch matches
	 * mimeType against the description; the older branch ignores mimeType and selects by prefix
	 * instead.
	 */
	static public String getComplexData(String mimeType, String prefix) {
		String result = null;

		if(App.sActivity == null) {
			return result;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try	{
				Class<?> ClipboardManager = Class.forName("android.content.ClipboardManager");
				Method hasPrimaryClip = ClipboardManager.getMethod("hasPrimaryClip");
				Object clipman = App.sActivity.getSystemService(Context.CLIPBOARD_SERVICE);

				if((Boolean)hasPrimaryClip.invoke(clipman)) {
					Method getPrimaryClip = ClipboardManager.getMethod("getPrimaryClip");
					Object clip = getPrimaryClip.invoke(clipman);
					Method getPrimaryClipDescription = ClipboardManager.getMethod("getPrimaryClipDescription");
					Object clipdescr = getPrimaryClipDescription.invoke(clipman);
					Class<?> ClipDescription = Class.forName("android.content.ClipDescription");
					Method getMimeTypeCount = ClipDescription.getMethod("getMimeTypeCount");
					int cnt =  (Integer) getMimeTypeCount.invoke(clipdescr);
					Class<?> ClipData = Class.forName("android.content.ClipData");
					Method getItemAt = ClipData.getMethod("getItemAt", Integer.TYPE);
					Method getMimeType = ClipDescription.getMethod("getMimeType", Integer.TYPE);
					Class<?> Item = Class.forName("android.content.ClipData$Item");
					Method getText = Item.getMethod("getText");
					Method getUri = Item.getMethod("getUri");

					// The first MIME type in the description that equals mimeType exactly selects
					// the read; text/html or any type outside the three handled ones leaves null
					// even after a match.
					for(int i = 0; i < cnt; i++) {
						String MIME = (String) getMimeType.invoke(clipdescr, i);

						// The app's clips hold one item under all their MIME types, so the value
						// is read from item 0.
						if(MIME.compareTo(mimeType) == 0) {
							Object item = getItemAt.invoke(clip, 0);

							if(TEXT_PLAIN_MIMETYPE.compareTo(mimeType) == 0) {
								result = getText.invoke(item).toString();
							}
							else if(DATE_MIMETYPE.compareTo(mimeType) == 0 || NUMERIC_MIMETYPE.compareTo(mimeType) == 0) {
								Uri uri = (Uri) getUri.invoke(item);
								if(uri != null) {
									result = uri.getLastPathSegment();
								}
							}

							break;
						}
					}

				}
			}
			catch(Throwable t) {

			}
		}
		else {
			android.text.ClipboardManager clipman = (android.text.ClipboardManager) App.sActivity.getSystemService(Context.CLIPBOARD_SERVICE);
			CharSequence clipText = clipman.getText();
			String data = clipText != null ? clipText.toString() : null;
			if(data != null) {
				// A non-null prefix selects a marked value. With prefix "numeric:" and text
				// "numeric:42" the result is "42"; text without the prefix gives null, and an
				// empty prefix returns the text unchanged.
				if(prefix != null) {
					if (data.startsWith(prefix)) {
						result = data.substring(prefix.length(), data.length());
					}
				}
				else {
					// A null prefix asks for plain text, so marked text yields null rather than a
					// value with its marker.
					if(!data.startsWith(DATE_TYPE) && !data.startsWith(NUMERIC_TYPE))
					{
						result = data;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Null prefix keeps the older branch from returning date or numeric text as plain text.
	 */
	static public String getPlainText() {
		return getComplexData(TEXT_PLAIN_MIMETYPE, null);
	}

	/**
	 * Read from the URI on newer systems and by stripping the marker on older ones.
	 */
	static public String getDate() {
		return getComplexData(DATE_MIMETYPE, DATE_TYPE);
	}

	static public String getNumeric() {
		return getComplexData(NUMERIC_MIMETYPE, NUMERIC_TYPE);
	}

	/**
	 * Stores one clip item. Its text is plainText, and its URI carries subtype under mimeType's
	 * authority. The MIME list always includes text/plain, so other apps can paste the text.
	 * Before Honeycomb only prefix + subtype, or the plain text when there is no subtype, is
	 * stored as text.
	 */
	static public void setComplexData(String label, String subtype, String plainText, String mimeType, String prefix, String htmlText) {

		// Without an activity, nothing is written.
		if(App.sActivity == null) {
			return;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try	{
				Class<?> ClipboardManager = Class.forName("android.content.ClipboardManager");
				Class<?> ClipData = Class.forName("android.content.ClipData");
				Class<?> Item = Class.forName("android.content.ClipData$Item");
				Method setPrimaryClip = ClipboardManager.getMethod("setPrimaryClip", ClipData);
				Object clipman = App.sActivity.getSystemService(Context.CLIPBOARD_SERVICE);

				Constructor<?> clipDataConstr = ClipData.getConstructor(CharSequence.class,  String[].class, Item);
				String[] mimeTypes;
				// The kind's own type comes first and text/plain second; with mimeType null,
				// text/plain is the only entry.
				if(mimeType != null) {
					mimeTypes = new String[]{mimeType, TEXT_PLAIN_MIMETYPE};
				}
				else {
					mimeTypes = new String[]{TEXT_PLAIN_MIMETYPE};

				}

				// Only text/html on Jelly Bean or later uses the Item constructor that carries an
				// HTML string. Earlier, HTML falls back to the plain-text item and htmlText is not
				// stored, although text/html is still listed.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mimeType != null  && TEXT_HTML_MIMETYPE.compareTo(mimeType) == 0) {
					Constructor<?> itemConstr = Item.getConstructor(CharSequence.class, String.class, Intent.class, Uri.class);
					Object item = itemConstr.newInstance(plainText, htmlText, null, subtype != null ? Uri.parse("content://" + mimeType + "/" + subtype) : null);
					Object clip = clipDataConstr.newInstance(label, mimeTypes, item);
					setPrimaryClip.invoke(clipman, clip);
				} else {
					Constructor<?> itemConstr = Item.getConstructor(CharSequence.class, Intent.class, Uri.class);
					Object item = itemConstr.newInstance(plainText, null, subtype != null ? Uri.parse("content://" + mimeType + "/" + subtype) : null);
					Object clip = clipDataConstr.newInstance(label, mimeTypes, item);
					setPrimaryClip.invoke(clipman, clip);
				}
			}
			catch(Throwable t) {

			}
		}
		else {
			android.text.ClipboardManager clipman = (android.text.ClipboardManager) App.sActivity.getSystemService(Context.CLIPBOARD_SERVICE);
			// For example, setNumeric("42", "42.00") stores "numeric:42", which getNumeric strips
			// back to "42", while setPlainText passes an empty prefix so its text is stored
			// unmarked.
			clipman.setText(prefix + (subtype != null ? subtype : plainText));
		}
	}

	static public void setPlainText(String text) {
		setComplexData("text", null, text, null, "", null);
	}

	/**
	 * data is the HTML markup and text its plain-text alternative.
	 */
	static public void setHtmlText(String data, String text) {
		setComplexData("html", null, text, TEXT_HTML_MIMETYPE, "", data);
	}

	/**
	 * data is the value carried in the URI or after the marker; text is what other apps paste as
	 * plain text.
	 */
	static public void setDate(String data, String text) {
		setComplexData("date", data, text, DATE_MIMETYPE, DATE_TYPE, null);
	}

	static public void setNumeric(String data, String text) {
		setComplexData("numeric", data, text, NUMERIC_MIMETYPE, NUMERIC_TYPE, null);
	}

}
