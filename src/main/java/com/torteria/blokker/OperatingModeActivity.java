/*
 * Lets the user pick one of two operating modes, 1 or 2, shown as two radio rows and confirmed
 * with an OK button. The current mode is read from AppPreferences on create. Each row tap sets the
 * operatingMode field and redraws both radio icons. OK returns the choice to the caller as result
 * code 1101 with an "operatingMode" extra; the mode is not saved here, and the caller decides
 * whether to store it.
 */
package com.torteria.blokker;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torteria.blokker.helpers.DialogUtils;
import com.torteria.blokker.helpers.StatusBarUtils;

/**
 * Activity to select operating mode
 */
public class OperatingModeActivity extends BaseActivity {

    /**
     * Starts as the stored mode and is changed only by the row taps, which set 1 or 2.
     */
    private int operatingMode; // to store operating mode selected by user.
    private Dialog dialog;
    private LinearLayout hiddenModeLayout;
    private LinearLayout generalModeLayout;
    private ImageView hiddenModeRadio;
    private ImageView generalModeRadio;
    private Button okButton;
    private AppPreferences preferences;

    /**
     * Only a stored value can be outside 1 and 2; in that case a message dialog is shown and the
     * activity stays open.
     */
    private View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // 1 = hidden mode, 2 = general mode
            if (operatingMode == 1 || operatingMode == 2) {
                Intent intent = new Intent();
                intent.putExtra("operatingMode", operatingMode);
                setResult(1101, intent);
                finish();
            } else {
                dialog = DialogUtils.showMessageDialog(OperatingModeActivity.this,
                        getString(R.string.operating_mode_not_selected));
            }
        }
    };

    /**
     * Any value other than 1 draws the second row as selected, so a stored value outside 1 and 2
     * shows mode 2 checked while OK still refuses it until a row is tapped.
     */
    private void updateRadioButtons() {
        if (operatingMode == 1) {
            hiddenModeRadio.setImageResource(R.drawable.button_radio_on);
            generalModeRadio.setImageResource(R.drawable.button_radio_off);
        } else {
            hiddenModeRadio.setImageResource(R.drawable.button_radio_off);
            generalModeRadio.setImageResource(R.drawable.button_radio_on);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to precede setContentView, since window features cannot be requested after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        StatusBarUtils.setStatusBarColor(this, R.color.status_bar_blue);
        setContentView(R.layout.activity_operating_mode);
        hiddenModeLayout = (LinearLayout) findViewById(R.id.linear_layout_operation_mode_activity_hidden);
        generalModeLayout = (LinearLayout) findViewById(R.id.linear_layout_operation_mode_activity_general);

        hiddenModeRadio = (ImageView) findViewById(R.id.image_view_operation_mode_activity_hidden);
        generalModeRadio = (ImageView) findViewById(R.id.image_view_operation_mode_activity_general);

        hiddenModeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                operatingMode = 1;
                updateRadioButtons();
            }
        });

        generalModeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                operatingMode = 2;
                updateRadioButtons();
            }
        });

        preferences = new AppPreferences(this);
        // Read before updateRadioButtons so the first drawing shows the saved choice.
        operatingMode = preferences.getOperatingMode();
        updateRadioButtons();

        okButton = (Button) findViewById(R.id.button_operation_mode_activity_ok);
        okButton.setOnClickListener(okClickListener);
    }

    @Override
    protected void onPause() {
        // The message dialog from OK is dismissed here if it is still showing when the activity
        // pauses.
        super.onPause();
        // dismiss the message dialog if it is showing
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

}
