/*
 * Drives the app's side menu. It inflates the drawer layout and wires each row to an action:
 * buying ad-free, choosing the operating mode, toggling uninstall prevention through device admin,
 * password, clearing, language, sharing and about. It also keeps the row indicators in step with
 * AppPreferences. The update methods copy preferences into views; they run once in
 * onActivityCreated and again whenever a matching local broadcast arrives between onResume and
 * onPause. Actions that need an answer use startActivityForResult, and onActivityResult offers
 * each result to BillingHelper first, then chains the password and secret screens or applies a new
 * operating mode. The host must call setUp, which stores the activity and builds the drawer toggle
 * used by the menu and lifecycle code.
 */
package com.torteria.blokker;

import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torteria.blokker.admin.BlokkerDeviceAdminReceiver;
import com.torteria.blokker.helpers.ActivityGuard;
import com.torteria.blokker.helpers.BillingHelper;
import com.torteria.blokker.helpers.DialogUtils;
import com.torteria.blokker.service.AppProtectionService;

import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.mutable.MutableInt;

/**
 * This fragment is used as a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Assigned only in setUp, yet onActivityCreated, onResume and onPause all use it, so setUp
     * must have run before those callbacks.
     */
    private MainActivity activity;
    private BillingHelper billingHelper;
    /**
     * Created in onActivityCreated; every update method and most click handlers read or write it,
     * so they rely on that having happened.
     */
    private AppPreferences preferences;
    /**
     * Inflated in onCreateView; the update methods find their views through it, so they can only
     * run after onCreateView.
     */
    private View rootView;
    private View drawerView;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Display names matched by index to languageCodes; updateLanguageText and the language dialog
     * assume both arrays line up entry for entry.
     */
    private String[] languageNames;
    private String[] languageCodes;
    /**
     * The language dialog last shown, kept so onPause can dismiss it.
     */
    private Dialog dialog;

    /**
     * Each receiver below answers one local broadcast by re-reading a single preference into its
     * view; they are registered only between onResume and onPause.
     */
    private BroadcastReceiver uninstallChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            updatePreventUninstallToggle();
        }
    };

    /**
     * Registered only on JELLY_BEAN or older, the same devices on which the airplane row is shown.
     */
    private BroadcastReceiver airplaneModeChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateAirplaneModeToggle();
        }
    };

    private BroadcastReceiver adFreeChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateAdFreeVisibility();
        }
    };

    private BroadcastReceiver operatingModeChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateOperatingModeText();
        }
    };

    private BroadcastReceiver languageChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateLanguageText();
        }
    };

    @Override
    public void onDestroy() {
        // billingHelper is created in onActivityCreated, so it is still null if the fragment is
        // destroyed before that point.
        if (billingHelper != null) {
            billingHelper.release();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lets the host route menu item clicks to onOptionsItemSelected, where the drawer toggle
        // handles the home icon.
        setHasOptionsMenu(true);
        preferences = new AppPreferences(getActivity());
        languageNames = getResources().getStringArray(R.array.language_names);
        languageCodes = getResources().getStringArray(R.array.languages);

        // First pass that fills every indicator from preferences; after this the receivers keep
        // them current.
        updatePreventUninstallToggle();
        // The airplane row is used only on JELLY_BEAN or older, matching the SDK check in
        // onCreateView.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            updateAirplaneModeToggle();
        }
        updateAdFreeVisibility();
        updateOperatingModeText();
        updateLanguageText();

        // handles the ad-free purchase
        billingHelper = new BillingHelper(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each registration here is undone in onPause under the same SDK condition, so
        // registrations and unregistrations stay paired.
        LocalBroadcastManager instance = LocalBroadcastManager.getInstance(activity);
        instance.registerReceiver(uninstallChangedReceiver, new IntentFilter("com.torteria.blokker.prevent_uninstall_changed"));

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            instance.registerReceiver(airplaneModeChangedReceiver, new IntentFilter("com.torteria.blokker.allow_airplane_mode_changed"));
        }

        instance.registerReceiver(adFreeChangedReceiver, new IntentFilter("com.torteria.blokker.ad_free_changed"));
        instance.registerReceiver(operatingModeChangedReceiver, new IntentFilter("com.torteria.blokker.operating_mode_changed"));
        instance.registerReceiver(languageChangedReceiver, new IntentFilter("com.torteria.blokker.language_changed"));
    }

    @Override
    public void onPause() {
        // dismiss the language dialog if it is showing
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        LocalBroadcastManager instance = LocalBroadcastManager.getInstance(activity);
        instance.unregisterReceiver(uninstallChangedReceiver);

        // Same SDK check as in onResume, so the airplane receiver is only unregistered on devices
        // where it was registered.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            instance.unregisterReceiver(airplaneModeChangedReceiver);
        }

        instance.unregisterReceiver(adFreeChangedReceiver);
        instance.unregisterReceiver(operatingModeChangedReceiver);
        instance.unregisterReceiver(languageChangedReceiver);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes clicks on the home/drawer icon and returns true; any other item
        // falls through to the default handling.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }


    /**
     * Shows the lock-on icon when the stored prevent-uninstall flag is set, otherwise lock-off; it
     * reads the preference, not the device admin state.
     */
    private void updatePreventUninstallToggle() {
        ImageView toggle =
                (ImageView) rootView.findViewById(R.id.image_view_fragment_navigation_drawer_prevent_uninstall_toggle);

        if (preferences.isPreventUninstall()) {
            toggle.setImageResource(R.drawable.icon_lock_on);
        } else {
            toggle.setImageResource(R.drawable.icon_lock_off);
        }
    }

    private void updateAirplaneModeToggle() {
        ImageView toggle =
                (ImageView) rootView.findViewById(R.id.image_view_fragment_navigation_drawer_airplane_mode_toggle);

        if (preferences.isAllowAirplaneMode()) {
            toggle.setImageResource(R.drawable.icon_lock_on);
        } else {
            toggle.setImageResource(R.drawable.icon_lock_off);
        }
    }

    /**
     * Hides the buy ad-free row once the purchase flag is stored, and shows it whenever the flag
     * is false.
     */
    private void updateAdFreeVisibility() {
        boolean isAdFree = preferences.isAdFree();
        LinearLayout adFreeLayout  = (LinearLayout) rootView.findViewById(R.id.linear_layout_navigation_drawer_ad_free);

        if (isAdFree) {
            adFreeLayout.setVisibility(View.GONE);
        } else {
            adFreeLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any stored mode other than 1 or 2 leaves the label empty.
     */
    private void updateOperatingModeText() {
        int mode = preferences.getOperatingMode();
        TextView modeText = (TextView) rootView.findViewById(R.id.text_view_navigation_drawer_operating_mode);
        String text = "";

        // 1 = hidden mode, 2 = general mode
        if (mode == 1) {
            text = getString(R.string.operating_mode_hidden);
        } else if (mode == 2) {
            text = getString(R.string.operating_mode_general);
        }

        modeText.setText(text);
    }

    /**
     * Picks the display name whose code matches the current locale language, ignoring case. With
     * codes {"en","de"} and locale "de" it shows languageNames[1]; with locale "fr" it falls back
     * to languageNames[0]. If the arrays are missing, empty or of different lengths, the label is
     * left unchanged.
     */
    private void updateLanguageText() {
        // check if language data are fine
        if (languageCodes != null && languageNames != null &&
                languageNames.length == languageCodes.length && languageCodes.length > 0) {

            // default language
            String language = languageNames[0];

            // current default language
            String defaultLocale = Locale.getDefault().getLanguage();

            // search for the current language among the language codes
            for (int i = 0; i < languageCodes.length; i++) {
                if (languageCodes[i].equalsIgnoreCase(defaultLocale)) {
                    language = languageNames[i];
                    break;
                }
            }

            TextView textView = (TextView) rootView.findViewById(R.id.text_view_navigation_drawer_language);
            textView.setText(language);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        // handle buy ad free click
        LinearLayout buyAdFree = (LinearLayout) rootView.findViewById(R.id.linear_layout_navigation_drawer_ad_free);
        buyAdFree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click before onActivityCreated finds no helper and does nothing.
                if (billingHelper != null) {
                    billingHelper.purchaseAdFree();
                }
            }
        });

        // handle operating mode click
        RelativeLayout selectOperatingMode =
                (RelativeLayout) rootView.findViewById(R.id.relative_layout_navigation_drawer_operating_mode);
        selectOperatingMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), OperatingModeActivity.class);
                // Request 1100 is matched in onActivityResult, which applies the chosen mode.
                startActivityForResult(intent, 1100);
            }
        });

        // handle airplane mode lock and notification protection
        RelativeLayout airplaneMode =
                (RelativeLayout) rootView.findViewById(R.id.relative_layout_navigation_drawer_airplane_mode);

        RelativeLayout notificationProtection =
                (RelativeLayout) rootView.findViewById(R.id.relative_layout_navigation_drawer_notification_protection);
        // Three cases: JELLY_BEAN or older shows the airplane lock row; JELLY_BEAN_MR2 and newer
        // shows the notification protection row instead; the one level between them,
        // JELLY_BEAN_MR1, shows neither.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            airplaneMode.setVisibility(View.VISIBLE);
            notificationProtection.setVisibility(View.GONE);
            airplaneMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // toggle airplane mode lock
                    boolean airplaneModeLocked = preferences.isAllowAirplaneMode();
                    // Only flips the stored flag; the icon is not touched here and changes only
                    // through updateAirplaneModeToggle.
                    preferences.setAllowAirplaneMode(!airplaneModeLocked);
                }
            });

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            airplaneMode.setVisibility(View.GONE);
            notificationProtection.setVisibility(View.VISIBLE);
            notificationProtection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    // Opens the system screen where notification listener access is granted; no
                    // result is awaited.
                    intent.setAction("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                    startActivity(intent);
                }
            });

        } else {
            airplaneMode.setVisibility(View.GONE);
            notificationProtection.setVisibility(View.GONE);
        }

        // handle uninstall lock toggle
        RelativeLayout uninstallLock =
                (RelativeLayout) rootView.findViewById(R.id.relative_layout_navigation_drawer_prevent_uninstall);
        uninstallLock.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public void onClick(View view) {
                try {
                    DevicePolicyManager dpManager =
                            (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);

                    ComponentName componentName =
                            new ComponentName(activity, BlokkerDeviceAdminReceiver.class);

                    // A tap toggles the admin grant. An active admin is removed at once; otherwise
                    // the system consent screen opens with the explanation text, and its result
                    // (request 50100) refreshes the icon.
                    if (dpManager.isAdminActive(componentName)) {
                        dpManager.removeActiveAdmin(componentName);
                    } else {
                        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, componentName);
                        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                                getString(R.string.prevent_uninstall));
                        startActivityForResult(intent, 50100);
                    }

                } catch (SecurityException e) {
                    // A SecurityException from the policy manager is only logged, and the admin
                    // state stays as it was.
                    e.printStackTrace();
                }
            }
        });

        // handle "change password" action
        LinearLayout changePassword =
                (LinearLayout) rootView.findViewById(R.id.linear_layout_navigation_drawer_password);
        changePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), PasswordActivity.class);
                String password = preferences.getPassword();
                // state 2 is sent when no password is stored and state 1 when one exists; the
                // screen answers as request 400.
                if (TextUtils.isEmpty(password)) {
                    intent.putExtra("state", 2);
                } else {
                    intent.putExtra("state", 1);
                }
                startActivityForResult(intent, 400);
            }
        });

        // handle "clear" action, which first checks the secret
        LinearLayout clear =
                (LinearLayout) rootView.findViewById(R.id.linear_layout_navigation_drawer_clear);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), CheckSecretActivity.class);
                // A result of 801 from this screen makes onActivityResult open PasswordActivity in
                // state 2.
                startActivityForResult(intent, 800);
            }
        });

        // handle language change action
        RelativeLayout changeLanguage =
                (RelativeLayout) rootView.findViewById(R.id.relative_layout_navigation_drawer_language);
        changeLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String language = preferences.getLanguage();
                int checkedItem;
                // Preselects the stored language, or the device language when none is stored. For
                // example, with nothing stored, device "DE" lowercased to "de" and codes
                // {"en","de"}, checkedItem is 1. A code not in the list leaves no row checked
                // (-1).
                if (TextUtils.isEmpty(language)) {
                    // get current device language
                    String deviceLanguage = activity.getBlokkerApplication().getDeviceLanguage().toLowerCase();
                    checkedItem = ArrayUtils.indexOf(languageCodes, deviceLanguage);
                    if (checkedItem == ArrayUtils.INDEX_NOT_FOUND) {
                        checkedItem = -1;
                    }
                } else {
                    checkedItem = ArrayUtils.indexOf(languageCodes, language);
                    if (checkedItem == ArrayUtils.INDEX_NOT_FOUND) {
                        checkedItem = -1;
                    }
                }

                // Holds the row tapped in the dialog. It starts at -1 and only a tap sets it, so
                // pressing OK without tapping keeps the current language even when a row was
                // preselected.
                final MutableInt selected = new MutableInt(-1);
                dialog = DialogUtils.showSingleChoiceDialog(getActivity(), getString(R.string.choose_language),
                        languageNames, checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selected.setValue(which);
                    }
                }, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int value = selected.getValue();
                        if (value != -1) {
                            // Saves the code, applies it to the application locale, then restarts
                            // the activity so its views are rebuilt with the new resources.
                            String selectedLanguage = languageCodes[value];
                            preferences.setLanguage(selectedLanguage);
                            activity.getBlokkerApplication().setLocale(selectedLanguage);
                            ActivityGuard.restart(activity);
                        }
                    }
                }, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
            }
        });

        // handle share actions
        LinearLayout share = (LinearLayout) rootView.findViewById(R.id.linear_layout_navigation_drawer_share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                // Marks this point in the task so that the share target is cleared when the task
                // is reset from the launcher.
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                shareIntent.setType("text/plain");

                // Add data to the intent
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.share_url));

                // show the chooser with a custom title
                Intent chooser = Intent.createChooser(shareIntent, getString(R.string.sharing));
                startActivity(chooser);
            }
        });

        // handle About page action
        LinearLayout aboutPage =
                (LinearLayout) rootView.findViewById(R.id.linear_layout_navigation_drawer_about);
        aboutPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, AboutActivity.class);
                startActivity(intent);
            }
        });

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // BillingHelper sees every result first; if it claims the result, nothing below runs.
        if (billingHelper == null || !billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
            switch (requestCode) {
                case 400:
                    // A 401 from the password screen opens the secret entry screen under request
                    // 500, which the switch does not handle further.
                    if (resultCode == 401) {
                        Intent enterSecretIntent = new Intent(activity, EnterSecretActivity.class);
                        startActivityForResult(enterSecretIntent, 500);
                    }
                    break;

                case 800:
                    // A result of 801 from the check-secret screen opens PasswordActivity in state
                    // 2 under request 400, so a 401 from that screen continues the chain above.
                    if (resultCode == 801) {
                        Intent changePasswordIntent = new Intent(activity, PasswordActivity.class);
                        changePasswordIntent.putExtra("state", 2);
                        startActivityForResult(changePasswordIntent, 400);
                    }
                    break;

                // The refresh runs for any result code, whether or not the admin was granted.
                case 50100:
                    // refresh enable/disable state
                    updatePreventUninstallToggle();
                    break;

                case 1100:
                    if (resultCode == 1101 && data != null) {
                        int currentMode = preferences.getOperatingMode();
                        int selectedMode = data.getIntExtra("operatingMode", -1);
                        // Only a valid mode that differs from the stored one is applied. For
                        // example, stored 1 and returned 2 saves 2 and sends stop then start to
                        // the lock service; stored 2 and returned 2 does nothing.
                        if (selectedMode != -1 && currentMode != selectedMode) {
                            preferences.setOperatingMode(selectedMode);
                            if (selectedMode == 1) {
                                // Mode 1 only sends the stop action to AppProtectionService.
                                Intent stopServiceIntent = new Intent(activity, AppProtectionService.class);
                                stopServiceIntent.setAction("com.torteria.blokker.service.AppProtectionService.stop_lock_service");
                                activity.startService(stopServiceIntent);
                            } else if (selectedMode == 2) {
                                // restart the lock service for the general mode
                                Intent stopServiceIntent = new Intent(activity, AppProtectionService.class);
                                stopServiceIntent.setAction("com.torteria.blokker.service.AppProtectionService.stop_lock_service");
                                activity.startService(stopServiceIntent);

                                Intent startServiceIntent = new Intent(activity, AppProtectionService.class);
                                startServiceIntent.setAction("com.torteria.blokker.service.AppProtectionService.start_lock_service");
                                activity.startService(startServiceIntent);
                            }
                            updateOperatingModeText();
                        }
                    }
                    break;

                default:
                    break;
            }
        }

    }

    public boolean isDrawerOpen() {
        // False until setUp has supplied the layout.
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
    }

    /**
     * Must be called by the host, which must be a MainActivity, after the fragment is attached. It
     * stores the activity, the drawer view found by fragmentId and the layout, and builds the
     * toggle that onOptionsItemSelected relies on.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        activity = (MainActivity) getActivity();
        drawerView = activity.findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        drawerToggle = new ActionBarDrawerToggle(
                activity, this.drawerLayout, R.drawable.ic_drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer callbacks can arrive after the fragment is detached; the isAdded check
                // skips menu work in that case.
                if (!isAdded()) {
                    return;
                }

                activity.supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }
                // Collapses the host's search view before the menu is rebuilt.
                activity.collapseSearch();
                activity.supportInvalidateOptionsMenu();
            }
        };

        // syncState is posted so it runs after the layout has restored the drawer's open or closed
        // state, keeping the icon in step.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

        // Registers the toggle so it receives the drawer's slide, open and close events.
        this.drawerLayout.setDrawerListener(drawerToggle);
    }
}
