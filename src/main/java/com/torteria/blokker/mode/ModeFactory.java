/*
 * Chooses the mode handler from the stored operating mode: value 2 gives VisibleModeHandler, any
 * other value gives HiddenModeHandler, with a new instance on each call.
 */
package com.torteria.blokker.mode;

import android.content.Context;

import com.torteria.blokker.AppPreferences;

public class ModeFactory {
    public static ModeHandler create(Context baseContext) {
        ModeHandler result;
        AppPreferences prefs = new AppPreferences(baseContext);
        switch (prefs.getOperatingMode()) {
            case 2:
                result = new VisibleModeHandler();
                break;
            default:
                result = new HiddenModeHandler();
                break;
        }
        return result;
    }
}
