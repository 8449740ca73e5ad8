package com.e1c.mobile;

import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;

import java.io.File;

public class Utils {
	static final String LOGTAG = "com.e1c.mobile";

	static void error(String aMessage) {
		Log.e(LOGTAG, aMessage);
	}

	static void trace(String aMessage) {
		Log.d(LOGTAG, aMessage);
	}

	/**
	 * A folder on the app's external storage for files handed to other apps, which open them
	 * through Uri.fromFile.
	 */
	static String getExchangeDirectory() {
		// Needs a live App, since sActivity is null before onCreate and after onDestroy. The
		// folder is not created here.
		return new File(App.sActivity.getExternalFilesDir(null), "exchange").getPath();
	}

	static Path getRoundRect(float aLeft, float aTop, float aRight, float aBottom, float aRadius) {
		Path path = new Path();
		// Clockwise, with the same radius on both axes of each corner.
		path.addRoundRect(new RectF(aLeft, aTop, aRight, aBottom), aRadius, aRadius, Path.Direction.CW);
		return path;
	}
}
