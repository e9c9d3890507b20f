/*
 * Runs the first-time setup as a chain of screens launched for results. The OK button opens
 * OperatingModeActivity; a chosen mode is saved and PasswordActivity then asks for a new password;
 * success opens EnterSecretActivity; success there finishes this screen with 301 for
 * StartActivity. Any other result code leaves the user on this screen, where OK starts the chain
 * again.
 */
package com.torteria.blokker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.torteria.blokker.helpers.StatusBarUtils;

public class WelcomeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        StatusBarUtils.setStatusBarColor(this, R.color.status_bar_blue);
        setContentView(R.layout.activity_welcome);
        Button okButton = (Button) this.findViewById(R.id.button_welcome_activity_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WelcomeActivity.this, OperatingModeActivity.class);
                startActivityForResult(intent, 1100);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            case 400: {
                if (resultCode == 401) {
                    Intent intent = new Intent(this, EnterSecretActivity.class);
                    startActivityForResult(intent, 500);
                }
                break;
            }

            case 500: {
                if (resultCode == 501) {
                    setResult(301);
                    finish();
                }
                break;
            }
            case 1100: {
                // A missing extra gives -1, which is treated as no choice, so nothing is saved.
                if (resultCode == 1101 && data != null) {
                    int mode = data.getIntExtra("operatingMode", -1);
                    if (mode != -1) {
                        AppPreferences prefs = new AppPreferences(this);
                        prefs.setOperatingMode(mode);
                        final Intent intent = new Intent(this, PasswordActivity.class);
                        // 2 is SET_CHANGE in PasswordActivity, so the user sets a new password
                        // without first entering an old one.
                        intent.putExtra("state", 2);
                        startActivityForResult(intent, 400);
                    }
                }
                break;
            }
        }
    }
}
