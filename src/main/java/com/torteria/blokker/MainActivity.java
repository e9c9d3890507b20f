/*
 * Main screen that lists installed apps for locking, with an action-bar search field, a protection
 * switcher and a navigation drawer. The list loads asynchronously: loadApps runs an
 * AppEntriesLoader through the RoboSpice SpiceManager with the current query, sort order and
 * result flags, and AppEntriesListener hands the result to the AppListScreen controller. A reload
 * follows every resume, package broadcast, search text change and list selection change.
 * Protection state reaches the activity as messages with what 4 on MainHandler, from the service
 * client bound between onStart and onStop. The broadcast receivers are registered only between
 * onResume and onPause.
 */
package com.torteria.blokker;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torteria.blokker.gcm.GCMManager;
import com.torteria.blokker.helpers.ActivityGuard;
import com.torteria.blokker.helpers.BackgroundUtils;
import com.torteria.blokker.helpers.DisplayUtils;
import com.torteria.blokker.helpers.StatusBarUtils;
import com.torteria.blokker.helpers.UsageAccessUtils;
import com.torteria.blokker.mode.ModeFactory;
import com.torteria.blokker.mode.ModeHandler;
import com.torteria.blokker.service.AppEntriesLoader;
import com.torteria.blokker.service.AppEntriesResult;
import com.torteria.blokker.service.AppEntriesService;
import com.torteria.blokker.service.AppEntryCache;
import com.torteria.blokker.service.AppIconCache;
import com.torteria.blokker.service.AppProtectionService;
import com.torteria.blokker.service.ProtectionServiceClient;
import com.torteria.blokker.ui.AppListScreen;
import com.torteria.blokker.ui.RateDialog;
import com.torteria.blokker.ui.Screen;
import com.flurry.android.FlurryAgent;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.lang.ref.WeakReference;

public class MainActivity extends ActionBarActivity implements SearchView.OnQueryTextListener, Screen.SelectionListener {

    // callback for uninstall/install packages
    private BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            // Clearing the cache first makes loadApps show the loading state while the list is
            // rebuilt.
            AppEntryCache.getInstance().clear();
            loadApps();

            // External-storage broadcasts also arrive here; their action never matches, so they
            // only cause a reload.
            if (broadcastIntent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)
                    && !broadcastIntent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                // removing element from locked apps list if uninstalled, not when updated
                Uri data = broadcastIntent.getData();
                // For a "package:" URI, the scheme-specific part is the package name itself.
                String removedPackageName = data.getSchemeSpecificPart();
                AppPreferences preferences = new AppPreferences(MainActivity.this);
                preferences.removeLockedApp(removedPackageName);
            }
        }
    };
    /**
     * A local in-app broadcast that only refreshes the screen, without starting a new load.
     */
    private BroadcastReceiver appsSetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            appListController.refresh();
        }
    };
    private ServiceConnection connection;
    private ProtectionServiceClient serviceClient;
    private NavigationDrawerFragment drawerFragment;
    private TextView switcherLabel;
    private ImageView switcherIcon;
    /**
     * Last arg1 received with message what 4. It starts at 0, so until the service reports, the
     * switcher shows the non-1 appearance.
     */
    private int protectionState;
    private GCMManager gcmManager;
    /**
     * Holds the usage-access or first-launch dialog; while it is set, the rate dialog is skipped.
     */
    private Dialog promptDialog;
    private SearchView searchView;

    private Handler handler;
    /**
     * Started in onStart and stopped in onStop, so loads only run while the activity is visible.
     */
    private SpiceManager spiceManager = new SpiceManager(AppEntriesService.class);
    private View switcherView;
    private View separatorView;
    private DrawerLayout drawerLayout;
    /**
     * Null until the user types, and passed unchanged to each loader.
     */
    private String searchQuery;
    /**
     * Defaults passed to every AppEntriesLoader: sort order 1 (by label) and result flags 28 (all,
     * locked and unlocked lists). setResultFlags replaces the flags.
     */
    private int sortOrder = 1;
    private int resultFlags = 28;
    private View titleView;
    private Screen appListController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passed to each ProtectionServiceClient so that service replies arrive on the main
        // thread.
        handler = new MainHandler(this);
        AppEntryCache.getInstance().clear();
        AppIconCache.initImageLoader(this);
        StatusBarUtils.setStatusBarColor(this, R.color.status_bar_orange);
        // setUp UI
        setContentView(R.layout.activity_main);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // make the drawer scrim transparent
        drawerLayout.setScrimColor(getResources().getColor(android.R.color.transparent));
        drawerLayout.closeDrawers();
        drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        drawerFragment.setUp(R.id.navigation_drawer, drawerLayout);

        // Inflated without a parent, then installed as the action bar's custom view by
        // configureActionBar; tapping it toggles the drawer.
        titleView = LayoutInflater.from(this).inflate(R.layout.action_bar_title, null);
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerFragment.isDrawerOpen())
                    drawerLayout.closeDrawers();
                else
                    drawerLayout.openDrawer(Gravity.LEFT);
                ActivityGuard.notifyInteraction(MainActivity.this);
            }
        });

        appListController = new AppListScreen();
        // Registering this activity as listener sends every selection change to
        // onSelectionChanged, which reloads the list.
        appListController.setListener(this);
        appListController.attach(this);

        gcmManager = new GCMManager(this);
        // GCM setup errors are only logged, so the activity still opens when Play services fail.
        try {
            gcmManager.onCreate();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Prompts are considered when the Play services check returns true or throws. Only a plain
        // false result skips them: true gives ok=true, an exception gives crashed=true, and false
        // leaves both false.
        boolean playServicesOk = false;
        boolean gcmCrashed = false;
        try {
            playServicesOk = gcmManager.checkPlayServices();
        } catch (Throwable th) {
            gcmCrashed = true;
        }

        if (playServicesOk || gcmCrashed) {
            // Missing usage access takes precedence; the first-launch dialog is considered only
            // once access is granted.
            if (!UsageAccessUtils.hasUsageAccess(this))
                promptDialog = UsageAccessUtils.showUsageAccessDialog(this);
            else {
                AppPreferences preferences = new AppPreferences(this);
                int currentMode = preferences.getOperatingMode();
                // Only operating mode 2 gets the first-launch handling.
                if (currentMode == 2) {
                    ModeHandler modeHandler = ModeFactory.create(this);
                    if (modeHandler.isFirstLaunch(this)) {
                        modeHandler.onFirstLaunchConfirmed(this);
                        promptDialog = modeHandler.createFirstLaunchDialog(this, null);
                    }
                }
            }
        }

        // Keeps at most one prompt per resume: the rate dialog is set up only when neither earlier
        // dialog was created.
        if (promptDialog == null) {
            RateDialog rateDialog = new RateDialog(this);
            rateDialog.setPackageName(getString(R.string.rate_support_package_name));
            rateDialog.setFeedbackEmail(getString(R.string.rate_support_dialog_email));
            rateDialog.setTitle(getString(R.string.rate_dialog_title));
            rateDialog.setMessage(getString(R.string.rate_dialog_text));
            rateDialog.setPositiveLabel(getString(R.string.rate_dialog_positive));
            rateDialog.setNegativeLabel(getString(R.string.rate_dialog_negative));
            rateDialog.setNeutralLabel(getString(R.string.rate_dialog_never));
            rateDialog.setFeedbackTitle(getString(R.string.rate_support_dialog_title));
            rateDialog.setFeedbackMessage(getString(R.string.rate_support_dialog_text));
            rateDialog.setFeedbackPositiveLabel(getString(R.string.rate_support_dialog_yes));
            rateDialog.setFeedbackNegativeLabel(getString(R.string.rate_support_dialog_no));
            try {
                // The launch threshold of 10 is handed to RateDialog; any failure there is only
                // logged.
                rateDialog.showAfterLaunches(10);
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }

        // Install, remove and change broadcasts carry a "package:" data URI, so this filter needs
        // that scheme to match them.
        IntentFilter packageReceiverFilter = new IntentFilter();
        packageReceiverFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageReceiverFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageReceiverFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        packageReceiverFilter.addDataScheme("package");
        registerReceiver(packageReceiver, packageReceiverFilter);
        // External storage broadcasts carry no data URI, so they need a filter without the scheme.
        IntentFilter externalAppsFilter = new IntentFilter(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
        externalAppsFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
        // The same receiver is registered under two filters, and the single unregisterReceiver in
        // onPause removes both.
        registerReceiver(packageReceiver, externalAppsFilter);

        IntentFilter appsSetReceiverFilter = new IntentFilter("com.torteria.blokker.apps_set_changed");
        // Registered through LocalBroadcastManager, so it only receives broadcasts sent inside
        // this process.
        LocalBroadcastManager.getInstance(this).registerReceiver(appsSetReceiver, appsSetReceiverFilter);

        // Clearing and reloading on every resume picks up changes made while the activity was
        // paused.
        AppEntryCache.getInstance().clear();
        loadApps();
    }

    @Override
    protected void onPause() {
        // Dismissed on pause so the dialog is never left showing while the activity is in the
        // background.
        if (promptDialog != null && promptDialog.isShowing())
            promptDialog.dismiss();

        try {
            // unregisterReceiver throws if the receiver is not registered; that error is only
            // logged.
            unregisterReceiver(packageReceiver);
        } catch (Throwable th) {
            th.printStackTrace();
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(appsSetReceiver);

        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The analytics session pairs with onEndSession in onStop.
        FlurryAgent.onStartSession(this);
        BackgroundUtils.setBitmapBackground(this, R.id.view_root, R.drawable.background);
        spiceManager.start(this);
        serviceClient = new ProtectionServiceClient(handler);
        connection = serviceClient.getConnection();
        bindService(new Intent(this, AppProtectionService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        // The service is bound on every onStart. A disconnect request is sent before unbinding, and
        // nulling the client prevents a second unbind.
        if (serviceClient != null) {
            // The client is nulled before unbinding, so a repeated onStop cannot unbind twice.
            serviceClient.sendDisconnectRequest();
            serviceClient = null;
            unbindService(connection);
        }

        // shouldStop is called only after a successful start.
        if (spiceManager.isStarted())
            spiceManager.shouldStop();

        BackgroundUtils.clearBitmapBackground(this, R.id.view_root);
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    private void loadApps() {
        // Loading is shown only when the cache is empty, so a refresh over an existing list keeps
        // it visible until the new result arrives.
        if (!AppEntryCache.getInstance().hasEntries())
            appListController.showLoading();

        // Every call starts a new request with the current query, sort order and flags.
        AppEntriesLoader loader = new AppEntriesLoader(searchQuery, sortOrder, resultFlags);
        spiceManager.execute(loader, new AppEntriesListener());
    }

    private void configureActionBar() {
        // Runs each time the menu is prepared. It hides the standard title and home elements and
        // shows titleView as the custom view, making it visible again after expandSearch hid it.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);

        titleView.setVisibility(View.VISIBLE);
        actionBar.setCustomView(titleView);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        configureActionBar();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean consumed;

        // With the drawer open, the menu falls back to the default and the switcher and search
        // actions are not inflated.
        if (!drawerFragment.isDrawerOpen()) {
            getMenuInflater().inflate(R.menu.main, menu);

            switcherView = MenuItemCompat.getActionView(menu.findItem(R.id.switcher));
            switcherLabel = (TextView) switcherView.findViewById(R.id.text_view_switcher);
            switcherIcon = (ImageView) switcherView.findViewById(R.id.image_view_switcher);
            // Same state-to-label-and-icon mapping as MainHandler's case 4, so a menu rebuilt
            // later matches the last state received.
            if (protectionState == 1) {
                switcherLabel.setText(R.string.off);
                switcherIcon.setImageResource(R.drawable.icon_on);
            } else {
                switcherLabel.setText(R.string.on);
                switcherIcon.setImageResource(R.drawable.icon_off);
            }

            switcherView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tap passes the current state to a new ModeHandler; the switcher only
                    // changes when the service sends the next state message.
                    ModeHandler modeHandler = ModeFactory.create(MainActivity.this);
                    modeHandler.applyServiceAction(MainActivity.this, protectionState);
                }
            });

            separatorView = MenuItemCompat.getActionView(menu.findItem(R.id.separator));

            searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
            // Stops the keyboard from switching to full-screen extract editing in landscape.
            searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            searchView.setOnQueryTextListener(this);
            searchView.setQueryHint(getString(R.string.search_hint));
            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    expandSearch();
                }
            });

            // These are appcompat's internal SearchView ids, used to restyle the hint colour,
            // background plate and close button.
            SearchView.SearchAutoComplete searchInput = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
            int hintColor = getResources().getColor(R.color.hint_color);
            searchInput.setHintTextColor(hintColor);

            View searchPlate = searchView.findViewById(R.id.search_plate);
            searchPlate.setBackgroundResource(R.drawable.search_plate_background);

            ImageView searchCancel = (ImageView) searchView.findViewById(R.id.search_close_btn);
            searchCancel.setImageResource(R.drawable.ic_action_cancel);
            // The close button stays visible and collapses the whole search instead of only
            // clearing the text.
            searchCancel.setVisibility(View.VISIBLE);
            searchCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    collapseSearch();
                }
            });

            consumed = true;
        } else {
            consumed = super.onCreateOptionsMenu(menu);
        }

        return consumed;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean consumed;

        switch (menuItem.getItemId()) {
            case R.id.search:
                // Opens the search field when the menu item itself is chosen.
                searchView.setIconified(false);
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(menuItem);
        }

        return consumed;
    }

    /**
     * With refresh false, the query is stored for the next load without starting one.
     */
    public void setSearchQuery(String searchQuery, boolean refresh) {
        this.searchQuery = searchQuery;
        if (refresh)
            loadApps();
    }

    public void setResultFlags(int resultFlags, boolean refresh) {
        this.resultFlags = resultFlags;
        if (refresh)
            loadApps();
    }

    @Override
    public boolean onQueryTextSubmit(String searchQuery) {
        // Both submit and every text change trigger a reload, so each keystroke starts a new
        // request.
        setSearchQuery(searchQuery, true);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String searchQuery) {
        setSearchQuery(searchQuery, true);
        return true;
    }

    @Override
    public void onSelectionChanged(View selectedView, boolean select) {
        // An open search is closed before the list reloads after a selection change.
        if (!searchView.isIconified())
            collapseSearch();

        loadApps();
    }

    /**
     * Makes the search field span the screen width and hides the title, switcher and separator so
     * it has the whole bar.
     */
    private void expandSearch() {
        if (drawerFragment.isDrawerOpen())
            drawerLayout.closeDrawers();

        searchView.getLayoutParams().width = DisplayUtils.getScreenWidth(this);
        titleView.setVisibility(View.GONE);
        switcherView.setVisibility(View.GONE);
        separatorView.setVisibility(View.GONE);
    }

    public void collapseSearch() {
        // The text is cleared without submitting; then the width and the hidden action-bar views
        // are restored.
        searchView.setQuery("", false);
        searchView.getLayoutParams().width = ActionBar.LayoutParams.WRAP_CONTENT;
        titleView.setVisibility(View.VISIBLE);
        switcherView.setVisibility(View.VISIBLE);
        separatorView.setVisibility(View.VISIBLE);

        ActivityGuard.notifyInteraction(this);
        searchView.setIconified(true);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open search; otherwise the activity finishes with RESULT_CANCELED
        // and the "is_back_pressed" extra set to true.
        if (searchView != null && !searchView.isIconified()) {
            collapseSearch();
        } else {
            Intent intent = new Intent();
            intent.putExtra("is_back_pressed", true);
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    }

    public BlokkerApplication getBlokkerApplication() {
        // The cast only works when the application class is BlokkerApplication.
        return (BlokkerApplication) getApplicationContext();
    }

    /**
     * Holds the activity through a weak reference; once the activity is gone, every message falls
     * through to the default Handler handling.
     */
    private static class MainHandler extends Handler {
        private final WeakReference<MainActivity> activityRef;

        public MainHandler(MainActivity activity) {
            super();
            this.activityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            if (activity == null) {
                super.handleMessage(msg);
                return;
            }
            switch (msg.what) {
                case 4:
                    // The state is stored even before the menu exists, so onCreateOptionsMenu can
                    // use it later.
                    activity.protectionState = msg.arg1;
                    // The switcher views are null until the menu has been inflated with the drawer
                    // closed.
                    if (activity.switcherLabel != null && activity.switcherIcon != null) {
                        if (activity.protectionState == 1) {
                            activity.switcherLabel.setText(R.string.off);
                            activity.switcherIcon.setImageResource(R.drawable.icon_on);
                        } else {
                            activity.switcherLabel.setText(R.string.on);
                            activity.switcherIcon.setImageResource(R.drawable.icon_off);
                        }
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * Reports a failed load as a long toast with the exception message and hands a successful
     * result to the list controller.
     */
    private final class AppEntriesListener implements RequestListener<AppEntriesResult> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            Toast.makeText(MainActivity.this, "Error: " + spiceException.getMessage(), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onRequestSuccess(AppEntriesResult result) {
            appListController.bindResult(result);
        }
    }
}
