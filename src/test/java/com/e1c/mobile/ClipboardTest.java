/*
 * Checks Clipboard's typed entries: plain, HTML, date and numeric content are each set and read
 * back, including the text-based format used when SDK_INT is forced below Honeycomb, and nothing
 * is read or written without an App. assertKinds checks all three kinds at once, so a kind left
 * over from an earlier set is caught.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ClipboardTest {
	static void assertKinds(boolean plain, boolean date, boolean numeric) {
		assertEquals(plain, Clipboard.hasType(Clipboard.ePlainText));
		assertEquals(date, Clipboard.hasType(Clipboard.eDate));
		assertEquals(numeric, Clipboard.hasType(Clipboard.eNumeric));
	}

	@Test
	public void eachKindIsSetAndReadBack() {
		// Built first so that App.sActivity is set; the last test shows that nothing works without
		// it.
		Robolectric.buildActivity(App.class).setup();

		Clipboard.setPlainText("hello");
		assertKinds(true, false, false);
		assertEquals("hello", Clipboard.getPlainText());
		assertNull(Clipboard.getDate());

		// After HTML is set, only the plain alternative is read back, and it still counts as plain
		// text.
		Clipboard.setHtmlText("<b>bold</b>", "bold");
		assertKinds(true, false, false);
		assertEquals("bold", Clipboard.getPlainText());

		// A date or number also carries display text, which getPlainText returns, while getDate
		// and getNumeric return the first argument.
		Clipboard.setDate("20261212", "12.12.2026");
		assertKinds(true, true, false);
		assertEquals("20261212", Clipboard.getDate());
		assertEquals("12.12.2026", Clipboard.getPlainText());
		assertNull(Clipboard.getNumeric());

		Clipboard.setNumeric("12.5", "12,5");
		assertKinds(true, false, true);
		assertEquals("12.5", Clipboard.getNumeric());
		assertEquals("12,5", Clipboard.getPlainText());
	}

	@Test
	public void beforeHoneycombTheKindTravelsInTheText() {
		Robolectric.buildActivity(App.class).setup();
		int sdk = Build.VERSION.SDK_INT;
		// Replaced through reflection and restored in finally, so later tests see the real SDK
		// level.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.GINGERBREAD_MR1);
		try {
			Clipboard.setPlainText("hello");
			assertKinds(true, false, false);
			assertEquals("hello", Clipboard.getPlainText());

			Clipboard.setDate("20261212", "12.12.2026");
			// On the old path a dated entry no longer counts as plain text, so getPlainText
			// returns null.
			assertKinds(false, true, false);
			assertEquals("20261212", Clipboard.getDate());
			assertNull(Clipboard.getPlainText());

			Clipboard.setNumeric("12.5", "12,5");
			assertKinds(false, false, true);
			assertEquals("12.5", Clipboard.getNumeric());
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	@Test
	public void withoutAppNothingIsReadOrWritten() {
		App.sActivity = null;
		Clipboard.setPlainText("x");
		assertKinds(false, false, false);
		assertNull(Clipboard.getPlainText());
		assertNull(Clipboard.getDate());
		assertNull(Clipboard.getNumeric());
	}
}
