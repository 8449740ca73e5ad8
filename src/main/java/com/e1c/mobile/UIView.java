package com.e1c.mobile;

public class UIView {
	/**
	 * Vertical shift of the views' container on screen, subtracted from touch positions.
	 */
	static float sContainerShift;

	/**
	 * A native method; its library must be loaded before the first touch is passed.
	 */
	public static native void NativeOnTouchEvent(long aNativeView, int aAction, int aPointerId, int aPointerCount,
			int[] aIDs, float[] aX, float[] aY, boolean aIntercepted);
}
