package com.e1c.mobile.anim;

import android.view.View;
import android.view.animation.Animation;

import com.e1c.mobile.IView;

/**
 * Applies view properties for the native side. No animation is opened here, so each value is
 * applied to the view at once and a set holds nothing.
 */
public class AnimationSet extends Animation {

	/**
	 * A view takes input unless an animation is still running on it.
	 */
	public static boolean isViewEnabledByAnimation(Animation aAnimation) {
		// An animation that is set but not started, or has already ended, does not block input.
		return aAnimation == null || !aAnimation.hasStarted() || aAnimation.hasEnded();
	}

	/**
	 * Each of these setters casts to IView, so a view that does not implement it throws
	 * ClassCastException.
	 */
	public static void setBorderColor(View aView, int aColor) {
		((IView) aView).setBorderColor(aColor);
	}

	public static void setBackgroundColor(View aView, int aColor) {
		((IView) aView).setBackgroundColor(aColor);
	}

	public static void setBounds(View aView, float aBoundsX, float aBoundsY, float aWidth, float aHeight) {
		((IView) aView).setBounds(aBoundsX, aBoundsY, aWidth, aHeight);
	}

	public static void setPosition(View aView, float aPosX, float aPosY) {
		((IView) aView).setPosition(aPosX, aPosY);
	}

	public static void setRotation(View aView, float aRotation) {
		aView.setRotation(aRotation);
	}

	public static void setScale(View aView, float aScaleX, float aScaleY) {
		aView.setScaleX(aScaleX);
		aView.setScaleY(aScaleY);
	}

	public static void setAlpha(View aView, float aAlpha) {
		aView.setAlpha(aAlpha);
	}

	public boolean isEmpty() {
		// Always empty, in line with no child animation ever being added.
		return true;
	}
}
