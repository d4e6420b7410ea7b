/*
 * Stand-in for the Immersion haptics Launcher: an effect is logged (tag Launcher) and played as a
 * plain vibration of the device's Vibrator.
 */
package com.immersion.uhl;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

public class Launcher {
	private final Vibrator vibrator;

	public Launcher(Context context) {
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	public void play(int effect) {
		Log.i("Launcher", "effect " + effect);
		// Every effect id gives the same fixed 50 ms buzz here, where Immersion's Launcher plays
		// the effect that id names.
		vibrator.vibrate(50);
	}

	public void stop() {
		vibrator.cancel();
	}
}
