/*
 * Hides the soft keyboard after a quick tap on an EditText that falls outside the currently
 * focused view. The owner passes each touch to recordTouchDown to store the down time, then to
 * handleTouch; only an up within 150 ms of the last down counts. handleTouch returns wasHandled
 * unchanged and never consumes the event.
 */
package com.torteria.blokker.helpers;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class KeyboardDismisser {
	private Activity activity;
	private long lastDownTime = 0;

	public KeyboardDismisser(Activity activity) {
		this.activity = activity;
	}

	public void recordTouchDown(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			lastDownTime = SystemClock.elapsedRealtime();
		}
	}

	public boolean handleTouch(MotionEvent ev, View v, boolean wasHandled) {
		if (ev.getAction() == MotionEvent.ACTION_UP && SystemClock.elapsedRealtime() - lastDownTime <= 150) {
			if (v instanceof EditText) {
				View focused = activity.getCurrentFocus();
				if (focused != null) {
					int screenCoordinates[] = new int[2];
					focused.getLocationOnScreen(screenCoordinates);
					// Moves the raw screen point into the focused view's parent coordinates so it
					// can be compared with getLeft through getBottom.
					float xc = ev.getRawX() + focused.getLeft() - screenCoordinates[0];
					float yc = ev.getRawY() + focused.getTop() - screenCoordinates[1];
					Log.d("EnterSecretActivity", "Touch event "+ev.getRawX()+","+ev.getRawY()+" "+xc+","+yc+" rectangle "+focused.getLeft()+","+focused.getTop()+","+
							focused.getRight()+","+focused.getBottom()+" screenCoordinates "+screenCoordinates[0]+","+screenCoordinates[1]);
					if(xc < focused.getLeft() || xc >= focused.getRight() || yc < focused.getTop() || yc > focused.getBottom()) {
						ActivityGuard.hideKeyboard(activity);
					}
				}
			}
		}
		return wasHandled;
	}
}
