// Stand-in for the app's native core, which is not part of this project: Robolectric shadows of
// every native method of the Java side (the shadow of an Android subclass extends its parent's
// shadow). Each call is recorded with its arguments (HTTP body chunks are joined per control) and
// answered as the core would answer.
package com.e1c.mobile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowIntentService;
import org.robolectric.shadows.ShadowTextView;

public class NativeCore {
	/** One call that reached the native side. */
	public static class Call {
		public final String name;
		public final Object[] args;

		Call(String name, Object[] args) {
			this.name = name;
			this.args = args;
		}

		@Override
		public String toString() {
			String s = Arrays.deepToString(args);
			return name + "(" + s.substring(1, s.length() - 1) + ")";
		}
	}

	public static final List<Call> calls = new ArrayList<Call>();
	public static final Map<Long, ByteArrayOutputStream> bodies = new HashMap<Long, ByteArrayOutputStream>();
	static final Map<Long, RandomAccessFile> files = new HashMap<Long, RandomAccessFile>();
	static long sNextHandle = 1;
	/** A test's rule for UIEdit.NativeOnFilter: the inserted text passes when it holds. */
	public static Predicate<String> filterRule;
	public static String[] menuTexts;
	public static int[] menuIds;

	public static void reset() {
		synchronized (calls) {
			calls.clear();
			bodies.clear();
		}
		filterRule = null;
		menuTexts = null;
		menuIds = null;
	}

	static void record(String name, Object... args) {
		synchronized (calls) {
			calls.add(new Call(name, args));
		}
	}

	public static List<Call> calls(String name) {
		List<Call> found = new ArrayList<Call>();
		synchronized (calls) {
			for (Call c : calls) if (c.name.equals(name)) found.add(c);
		}
		return found;
	}

	public static Call last(String name) {
		List<Call> found = calls(name);
		return found.isEmpty() ? null : found.get(found.size() - 1);
	}

	public static String body(long control) {
		synchronized (calls) {
			ByteArrayOutputStream b = bodies.get(control);
			return b == null ? null : b.toString();
		}
	}

	/** Opens a file on the native side and gives its handle, as the core does for a stream. */
	public static synchronized long openFile(File file) throws IOException {
		long handle = sNextHandle++;
		files.put(handle, new RandomAccessFile(file, "r"));
		return handle;
	}

	static synchronized RandomAccessFile file(long handle) throws IOException {
		RandomAccessFile f = files.get(handle);
		if (f == null) throw new IOException("bad native file handle " + handle);
		return f;
	}

	@Implements(HTTPConnectionImpl.class)
	public static class HTTPConnectionImplShadow {
		@Implementation
		protected static boolean NativeWriteResult(long aControl, byte[] aBuffer, int aCount) {
			synchronized (calls) {
				ByteArrayOutputStream b = bodies.get(aControl);
				if (b == null) {
					bodies.put(aControl, b = new ByteArrayOutputStream());
					calls.add(new Call("NativeWriteResult", new Object[] {aControl}));
				}
				b.write(aBuffer, 0, aCount);
			}
			return true;
		}

		@Implementation
		protected static void NativeEngineSetFixedMode(Field field, HttpURLConnection connection, Class<?> type, int length) {
			record("NativeEngineSetFixedMode", type, length);
		}

		@Implementation
		protected static void NativeAddResponseHeader(long aControl, String aHeader) {
			record("NativeAddResponseHeader", aControl, aHeader);
		}

		@Implementation
		protected static void NativeResultStatus(long aControl, int aStatus) {
			record("NativeResultStatus", aControl, aStatus);
		}

		@Implementation
		protected static void NativeError(long aControl, String aError) {
			record("NativeError", aControl, aError);
		}
	}

	@Implements(NativeFileInputStream.class)
	public static class NativeFileInputStreamShadow {
		@Implementation
		protected static int NativeRead(long aNativeFile, byte[] aBuffer, int aByteOffset, int aByteCount) throws IOException {
			return file(aNativeFile).read(aBuffer, aByteOffset, aByteCount);
		}

		@Implementation
		protected static int NativeReadFull(long aNativeFile, byte[] aBuffer) throws IOException {
			return file(aNativeFile).read(aBuffer);
		}

		@Implementation
		protected static int NativeReadByte(long aNativeFile) throws IOException {
			return file(aNativeFile).read();
		}

		@Implementation
		protected static int NativeAvailable(long aNativeFile) throws IOException {
			RandomAccessFile f = file(aNativeFile);
			return (int) (f.length() - f.getFilePointer());
		}

		@Implementation
		protected static void NativeClose(long aNativeFile) throws IOException {
			record("NativeClose", aNativeFile);
			synchronized (NativeCore.class) {
				files.remove(aNativeFile).close();
			}
		}

		@Implementation
		protected static long NativeSkip(long aNativeFile, long aByteCount) throws IOException {
			RandomAccessFile f = file(aNativeFile);
			long from = f.getFilePointer();
			f.seek(Math.max(0, Math.min(f.length(), from + aByteCount)));
			return f.getFilePointer() - from;
		}
	}

	@Implements(InAppPurchaseManagerImpl.class)
	public static class InAppPurchaseManagerImplShadow {
		@Implementation
		protected static void NativeTaskFinish(long aNativeObject) {
			record("NativeTaskFinish", aNativeObject);
		}

		@Implementation
		protected static void NativeQueryPurchases(long aNativeObject, IabInventory.SkuDetails[] aSkuDetails) {
			List<String> titles = new ArrayList<String>();
			for (IabInventory.SkuDetails d : aSkuDetails) titles.add(d.getSku() + ":" + d.getTitle());
			record("NativeQueryPurchases", aNativeObject, titles);
		}

		@Implementation
		protected static void NativeFinishPurchase(long aNativeObject, boolean aResult, String aSku, String aData) {
			record("NativeFinishPurchase", aNativeObject, aResult, aSku, aData);
		}

		@Implementation
		protected static void NativeFinishConsume(long aNativeObject, boolean aResult) {
			record("NativeFinishConsume", aNativeObject, aResult);
		}
	}

	@Implements(TelephonyToolsImpl.class)
	public static class TelephonyToolsImplShadow extends ShadowBroadcastReceiver {
		@Implementation
		protected static void NativeOnSmsReceive(long aNativeTelephonyTools, String sender, String body, long sendTime) {
			record("NativeOnSmsReceive", aNativeTelephonyTools, sender, body);
		}
	}

	@Implements(PushNotificationService.class)
	public static class PushNotificationServiceShadow extends ShadowIntentService {
		@Implementation
		protected static void NativeFake() {
			record("NativeFake");
		}

		@Implementation
		protected static void NativeProcessNotification(String aDatabaseID, String aText, String aData, boolean aLocal) {
			record("NativeProcessNotification", aDatabaseID, aText, aData, aLocal);
		}

		@Implementation
		protected static void NativeStoreNotification(String aDatabaseID, String aText, String aData, boolean aLocal) {
			record("NativeStoreNotification", aDatabaseID, aText, aData, aLocal);
		}
	}

	@Implements(UIEdit.class)
	public static class UIEditShadow extends ShadowTextView {
		@Implementation
		protected static void NativePostChanges(long aNativeView, int scrollX, int scrollY, int selectionStart, int selectionEnd,
				int width, int height, float x1, float y1, float x2, float y2, int lineStartHeight, int lineEndHeight) {
			record("NativePostChanges", aNativeView, scrollX, scrollY, selectionStart, selectionEnd, width, height);
		}

		@Implementation
		protected static void NativeOnRequestFocus(long aNativeView) {
			record("NativeOnRequestFocus", aNativeView);
		}

		@Implementation
		protected static void NativeOnFocusChanged(long aNativeView, boolean focus) {
			record("NativeOnFocusChanged", aNativeView, focus);
		}

		@Implementation
		protected static boolean NativeOnKeyPressed(long aNativeView, int event, int keyCode, int metaState) {
			record("NativeOnKeyPressed", aNativeView, event, keyCode, metaState);
			return false;
		}

		@Implementation
		protected static boolean NativeOnFilter(long aNativeView, String text, int start, int end) {
			record("NativeOnFilter", aNativeView, text, start, end);
			return filterRule == null || filterRule.test(text);
		}

		@Implementation
		protected static String[] NativeGetContextMenuItemsText(long aNativeView) {
			return menuTexts;
		}

		@Implementation
		protected static int[] NativeGetContextMenuItemsID(long aNativeView) {
			return menuIds;
		}

		@Implementation
		protected static void NativeActionItemClicked(long aNativeView, int itemId) {
			record("NativeActionItemClicked", aNativeView, itemId);
		}
	}

	@Implements(UIView.class)
	public static class UIViewShadow {
		@Implementation
		protected static void NativeOnTouchEvent(long aNativeView, int action, int pointerId, int pointerCount,
				int[] ids, float[] x, float[] y, boolean intercepted) {
			record("NativeOnTouchEvent", aNativeView, action, pointerId, pointerCount,
					Arrays.copyOf(x, pointerCount), Arrays.copyOf(y, pointerCount));
		}
	}
}
