package com.e1c.mobile;

import android.view.ViewConfiguration;

/**
 * Speed of a drag in pixels per second: the moves summed since start over the time they took,
 * zero below the fling threshold and capped at the maximum fling speed.
 */
public class Velocity {
	final int mMinVelocity;
	final int mMaxVelocity;
	long mStartTime;
	long mLastTime;
	float mDX;
	float mDY;

	public Velocity(ViewConfiguration aConfiguration) {
		mMinVelocity = aConfiguration.getScaledMinimumFlingVelocity();
		mMaxVelocity = aConfiguration.getScaledMaximumFlingVelocity();
	}

	public void start(long aTime) {
		mStartTime = aTime;
		mLastTime = aTime;
		mDX = 0;
		mDY = 0;
	}

	public void shift(long aTime, float aDX, float aDY) {
		mLastTime = aTime;
		mDX += aDX;
		mDY += aDY;
	}

	public void stop() {
		// Both times become zero, so the velocities read 0 until start is called again.
		start(0);
	}

	public float getVelocityX() {
		return velocity(mDX);
	}

	public float getVelocityY() {
		return velocity(mDY);
	}

	float velocity(float aDistance) {
		long time = mLastTime - mStartTime;
		// With no time passed, as after a single event, the result is 0 instead of an infinite
		// speed.
		if (time <= 0) {
			return 0;
		}
		// Example: 300 px over 150 ms is 2000 px/s; below mMinVelocity it becomes 0, above
		// mMaxVelocity it is clipped, and the sign is kept.
		float v = aDistance * 1000 / time;
		if (Math.abs(v) < mMinVelocity) {
			return 0;
		}
		return Math.max(-mMaxVelocity, Math.min(mMaxVelocity, v));
	}
}
