package com.e1c.mobile;

/**
 * A view driven by a native view handle.
 */
public interface IView {
	boolean isEnabledRecursive();
	void setBorderColor(int aColor);
	void setBackgroundColor(int aColor);
	/**
	 * AnimationSet casts each view it is given to this type, so those views must implement it.
	 */
	void setBounds(float aBoundsX, float aBoundsY, float aWidth, float aHeight);
	void setPosition(float aPosX, float aPosY);
}
