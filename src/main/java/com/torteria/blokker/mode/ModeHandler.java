package com.torteria.blokker.mode;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.torteria.blokker.MainActivity;
import com.torteria.blokker.StartActivity;
import com.torteria.blokker.service.AppProtectionService;

/**
 * Behaviour of one operating mode; ModeFactory picks the implementation from the stored
 * preference. Request and result codes passed to handleActivityResult differ between the
 * implementations.
 */
public interface ModeHandler {
    // creates launch detector for service depending operating mode
    LaunchDetector createDetector(AppProtectionService service);
    // is hidden operating mode
    boolean isHidden();
    // redirect activity result
    void handleActivityResult(StartActivity activity, int requestCode, int resultCode, Intent data);
    // open deactivation screen
    void openDeactivationScreen(StartActivity activity);
    // open activation window
    void openActivationScreen(StartActivity activity);
    // start/stop service for operating mode
    void applyServiceAction(MainActivity activity, int action);
    // checks whether there are first launch of operating mode
    boolean isFirstLaunch(Context context);
    // creates first launch dialog for activity
    Dialog createFirstLaunchDialog(Activity activity, DialogInterface.OnClickListener listener);
    // apply settings for first launch
    void onFirstLaunchConfirmed(Activity activity);
}
