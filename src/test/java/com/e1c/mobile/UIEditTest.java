/*
 * Tests UIEdit, a text field whose geometry, look, text and selection are pushed by doSync and
 * doEditSync. The field reports focus, keys, menu clicks, filtering and touches through the native
 * calls that NativeCore records. setUp creates field 42 inside a container that measures it at its
 * own size and never moves it. It then syncs the field to a 40 × 20 box centred at (100, 50). The
 * sync and edit helpers fix every argument except geometry or text; touch builds MotionEvents, and
 * cancels counts native ACTION_CANCEL events.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UIEditTest {
	App app;
	UIEdit edit;
	/**
	 * Grows by 10 ms per touch, so each event is later than the one before.
	 */
	long time;

	@Before
	public void setUp() {
		NativeCore.reset();
		app = Robolectric.buildActivity(App.class).setup().get();
		edit = (UIEdit) UIEdit.create(42);
		// the native side's container: it measures each field at its size, and the field places itself
		ViewGroup container = new ViewGroup(app) {
			protected void onMeasure(int widthSpec, int heightSpec) {
				// Measuring at the current size keeps the size that the sync set.
				edit.measure(exactly(edit.getWidth()), exactly(edit.getHeight()));
				super.onMeasure(widthSpec, heightSpec);
			}

			protected void onLayout(boolean changed, int l, int t, int r, int b) {
			}
		};
		app.setContentView(container);
		container.addView(edit);
		sync(0, 40, 20, 100, 50);
		// Runs posted work so the sync's effects are in place before any test reads them.
		idle();
	}

	/** What the native side sends for a visible, interactive field with a border and round corners. */
	void sync(float scrollX, float width, float height, float x, float y) {
		// The first test reads back the values fixed here: border 0xff0000ff, corner radius 6,
		// white background, rotation 10, scale 2 and alpha 0.5.
		edit.doSync(true, true, true, true, true, 0xff0000ff, 2, true, 6, true, 0xffffffff,
				true, scrollX, 0, width, height, true, x, y, true, 10, true, 2, 2, true, 0.5f,
				false, null, null, false, 0, false, 0, 0, 0, 0, false, 0, true, true, false, 0, 0);
	}

	void edit(String text, int selStart, int selEnd, int maxLength, boolean multiLine) {
		// Black text, centred gravity and the hint "name" are fixed; the caller picks the text,
		// the selection, the maximum length and single or multi-line.
		edit.doEditSync(true, 0xff000000, text, null, 0, true, Gravity.CENTER, true, selStart, selEnd,
				true, maxLength, false, false, true, multiLine, true, false, "name", false, false, true, true);
		idle();
	}

	static int exactly(int size) {
		return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void syncLaysOutCentreBasedAndDraws() {
		// Centre-based: x 100 minus half of width 40 gives left 80, and y 50 minus half of height
		// 20 gives top 40.
		assertEquals(80, edit.getLeft());
		assertEquals(40, edit.getTop());
		assertEquals(40, edit.getWidth());
		assertEquals(0xffffffff, edit.getBackgroundColor());
		assertEquals(0xff0000ff, edit.getBorderColor());
		assertEquals(6, ((GradientDrawable) edit.getBackground()).getCornerRadius(), 0);
		assertEquals(10, edit.getRotation(), 0);
		assertEquals(2, edit.getScaleX(), 0);
		assertEquals(0.5f, edit.getAlpha(), 0);

		// as for an app that targets Android 9 or later, where a clip can only shrink
		ReflectionHelpers.callStaticMethod(Canvas.class, "setCompatibilityVersion", ReflectionHelpers.ClassParameter.from(int.class, 28));
		edit.draw(new Canvas(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)));
		// Drawing under that rule must leave UIEdit's clip-path support flag on.
		assertTrue(UIEdit.sClipPathSupported);
	}

	@Test
	public void editSyncFiltersAndSetText() {
		edit("hello", 1, 3, 8, false);
		assertEquals("hello", edit.getText().toString());
		assertEquals(1, edit.getSelectionStart());
		assertEquals(3, edit.getSelectionEnd());
		assertEquals("name", edit.getHint().toString());
		assertEquals(Gravity.CENTER, edit.getGravity());

		// The maximum length of 8 cuts the appended "abcdef" after "abc".
		edit.getText().append("abcdef");
		assertEquals("helloabc", edit.getText().toString());
		edit.getText().delete(7, 8);
		// One place is free, but the emoji is a surrogate pair of two chars, so none of it goes
		// in.
		edit.getText().append("\uD83D\uDE00");
		assertEquals("helloab", edit.getText().toString());

		// From here, NativeOnFilter rejects any insertion that holds "!".
		NativeCore.filterRule = s -> !s.contains("!");
		edit.getText().insert(0, "!");
		assertEquals("helloab", edit.getText().toString());
		edit.getText().insert(0, "?");
		assertEquals("?helloab", edit.getText().toString());

		// setText with a selection bypasses both the length limit and the filter: all 23
		// characters, "!" included, are kept.
		edit.setText("too long for the limit!", 2, 4);
		idle();
		assertEquals("too long for the limit!", edit.getText().toString());
		assertEquals(2, edit.getSelectionStart());

		// A reversed selection 6..3 reaches native in order, as start 3 and end 6 (args 3 and 4 of
		// NativePostChanges).
		edit.setSelection(6, 3);
		idle();
		NativeCore.Call posted = NativeCore.last("NativePostChanges");
		assertEquals(3, posted.args[3]);
		assertEquals(6, posted.args[4]);
	}

	@Test
	public void focusKeysAndMenuGoThroughNative() {
		// requestFocus only asks native through NativeOnRequestFocus and returns false; getFocus
		// is what focuses and reports true.
		assertFalse(edit.requestFocus());
		assertFalse(edit.isFocused());
		assertEquals("NativeOnRequestFocus(42)", NativeCore.last("NativeOnRequestFocus").toString());
		assertTrue(edit.getFocus());
		assertEquals("NativeOnFocusChanged(42, true)", NativeCore.last("NativeOnFocusChanged").toString());
		// Back before the IME is consumed here and drops focus, and native hears
		// NativeOnFocusChanged false.
		assertTrue(edit.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(edit.isFocused());
		assertEquals("NativeOnFocusChanged(42, false)", NativeCore.last("NativeOnFocusChanged").toString());

		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// IME_ACTION_DONE reaches native as a key press with key code 66, KEYCODE_ENTER.
		assertEquals("NativeOnKeyPressed(42, 1, 66, 0)", NativeCore.last("NativeOnKeyPressed").toString());

		// The '&' in the native text is not in the menu title, as the assertion below shows.
		NativeCore.menuTexts = new String[] {"&Copy all"};
		NativeCore.menuIds = new int[] {7};
		edit.onCreateContextMenu(new ContextMenuBuilder(app));
		RoboMenu menu = new RoboMenu(app);
		edit.getCustomSelectionActionModeCallback().onCreateActionMode(null, menu);
		// The item is found in the action mode's menu under the id 7 that native gave.
		MenuItem item = menu.findItem(7);
		assertEquals("Copy all", item.getTitle().toString());
		edit.onMenuItemClick(item);
		assertEquals("NativeActionItemClicked(42, 7)", NativeCore.last("NativeActionItemClicked").toString());

		// Detaching removes the field from its parent and zeroes its native view handle.
		edit.detachNative();
		assertNull(edit.getParent());
		assertEquals(0, edit.getNativeView());
	}

	/** A touch event in the field's coordinates whose raw (screen) position is offset by the field's place. */
	MotionEvent touch(int action, float[] xs, int... ids) {
		long now = SystemClock.uptimeMillis() + (time += 10);
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[ids.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = ids[i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i] + edit.getLeft();
			// Every pointer is at y 10, the middle of the 20 px high field.
			coords[i].y = 10 + edit.getTop();
		}
		MotionEvent ev = MotionEvent.obtain(now, now, action, ids.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		// Shifting back makes getX field-relative while getRawX keeps the offset position.
		ev.offsetLocation(-edit.getLeft(), -edit.getTop());
		return ev;
	}

	int cancels() {
		int n = 0;
		// args[1] is the action passed to NativeOnTouchEvent.
		for (NativeCore.Call c : NativeCore.calls("NativeOnTouchEvent")) if (c.args[1].equals(MotionEvent.ACTION_CANCEL)) n++;
		return n;
	}

	@Test
	public void dragScrollsAnOverflowingFieldAndCancelsNativeOnce() {
		// Text far wider than the 40 px field, so the field can scroll.
		edit("a single line far too long to fit in forty pixels", 0, 0, 0, false);
		// left-aligned, so that the text scrolls from 0 through its overflow
		edit.setGravity(Gravity.LEFT);
		idle();
		sync(0, 40, 20, 100, 50);
		edit.onTouchEvent(touch(MotionEvent.ACTION_DOWN, new float[] {30}, 0));
		assertEquals(MotionEvent.ACTION_DOWN, NativeCore.last("NativeOnTouchEvent").args[1]);
		// Native gets the raw x: 30 in the field plus its left of 80 gives 110.
		assertEquals(110f, ((float[]) NativeCore.last("NativeOnTouchEvent").args[4])[0], 0);
		// Moving left 25 px in 5 px steps drags the text, and native is cancelled once for the
		// drag, not once per move.
		for (int x = 25; x >= 5; x -= 5) edit.onTouchEvent(touch(MotionEvent.ACTION_MOVE, new float[] {x}, 0));
		edit.onTouchEvent(touch(MotionEvent.ACTION_UP, new float[] {5}, 0));
		assertEquals(1, cancels());
		// the drag takes the text to its end
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		edit.computeScroll();
		// The farthest scroll is the line width minus the 40 px field width.
		int overflow = (int) edit.getLayout().getLineWidth(0) - edit.getWidth();
		assertTrue(overflow > 0);
		assertEquals(overflow, edit.getScrollX());

		// a fling back from the end
		edit.fling(-2000, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		edit.computeScroll();
		assertEquals(0, edit.getScrollX());
	}

	@Test
	public void liftingTheFirstOfTwoFingersDoesNotJump() {
		edit("a single line far too long to fit in forty pixels", 0, 0, 0, false);
		// Syncing at scroll 20 starts the text already scrolled.
		sync(20, 40, 20, 100, 50);
		assertEquals(20, edit.getScrollX());
		edit.onTouchEvent(touch(MotionEvent.ACTION_DOWN, new float[] {10}, 0));
		// The second finger, id 1, goes down at index 1.
		edit.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[] {10, 30}, 0, 1));
		// With no pointer index shift, the finger at index 0, id 0, lifts.
		edit.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, new float[] {10, 30}, 0, 1));
		edit.onTouchEvent(touch(MotionEvent.ACTION_MOVE, new float[] {30}, 1));
		// No cancel means no drag: tracking must move to finger 1's x of 30, since keeping finger
		// 0's last x of 10 would turn this move into a 20 px jump.
		assertEquals(0, cancels());
	}
}
