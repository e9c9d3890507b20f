/*
 * Robolectric tests that launch MainActivity against a set of installed packages. They cover
 * grouping and sorting, lock toggling, select all, search, first-launch dialogs, package
 * broadcasts, GCM registration and back handling. Each test starts from the packages installed in
 * @Before, and Host is closed in @After. Assertions read the list through rows, which turns
 * adapter items into header and label strings, and read the stored locked set through
 * AppPreferences.
 */
package com.torteria.blokker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.SearchView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torteria.blokker.service.AppEntry;
import com.torteria.blokker.service.AppEntryCache;
import com.torteria.blokker.service.AppProtectionService;
import com.torteria.blokker.ui.AppListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The app list and what happens on it. */
@RunWith(RobolectricTestRunner.class)
public class AppListTest {

    private AppPreferences preferences;

    @After
    public void close() {
        Host.close();
    }

    @Before
    public void installApps() {
        Host.generalModeApp();
        preferences = new AppPreferences(Host.app());
        Host.install("com.example.mail", "Mail", Intent.CATEGORY_LAUNCHER);
        Host.install("com.example.camera", "Camera", Intent.CATEGORY_LAUNCHER);
        Host.install("com.example.browser", "Browser", Intent.CATEGORY_LAUNCHER);
        Host.install("com.example.atlas", "atlas", Intent.CATEGORY_LAUNCHER);
        // One package has no launcher category, and System UI has one but is missing from every
        // expected row. The list therefore holds only the four other apps, which is why the counts
        // read x/4.
        Host.install("com.example.service", "Service");
        Host.install("com.android.systemui", "System UI", Intent.CATEGORY_LAUNCHER);
    }

    private static ListView listView(MainActivity main) {
        return (ListView) main.findViewById(R.id.list_view_main_activity);
    }

    /** The list as it shows: headers as "# header", apps by label. */
    private static List<String> rows(MainActivity main) {
        List<String> rows = new ArrayList<String>();
        AppListAdapter adapter = (AppListAdapter) listView(main).getAdapter();
        // A null adapter means nothing has loaded yet and yields an empty list, which list() waits
        // past.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            AppListAdapter.AppListItem item = adapter.getItem(i);
            // Items of type 0 are headers whose payload is the title; any other type carries an
            // AppEntry.
            rows.add(item.type == 0 ? "# " + item.payload : ((AppEntry) item.payload).getLabel());
        }
        return rows;
    }

    private static String info(MainActivity main) {
        return ((TextView) main.findViewById(R.id.text_view_main_activity_select_info)).getText().toString();
    }

    private static boolean shows(MainActivity main, String... expected) {
        return java.util.Arrays.asList(expected).equals(rows(main));
    }

    /**
     * Loading is asynchronous, so this waits until at least one row appears.
     */
    private static MainActivity list() throws InterruptedException {
        final MainActivity main = Host.launch(MainActivity.class);
        assertTrue(Host.await(() -> rows(main).size() > 0));
        return main;
    }

    @Test
    public void listShowsLaunchableAppsInGroupsSortedByLabelWithIcons() throws Exception {
        preferences.addLockedApp("com.example.mail");
        MainActivity main = list();
        // Sorting ignores case, so lowercase "atlas" comes before "Browser" and "Camera".
        assertEquals(java.util.Arrays.asList("# Locked apps", "Mail", "# Unlocked apps", "atlas", "Browser", "Camera"),
                rows(main));
        assertEquals("Locked apps: 1/4", info(main));
        ListView listView = listView(main);
        // Position 1 is Mail's row, right after the header at 0.
        ImageView icon = (ImageView) listView.getAdapter().getView(1, null, listView)
                .findViewById(R.id.image_view_list_item_icon);
        assertNotNull(((BitmapDrawable) icon.getDrawable()).getBitmap());
    }

    @Test
    public void tappingARowLocksOrUnlocksItAndSelectAllLocksOrUnlocksEveryApp() throws Exception {
        final MainActivity main = list();
        ListView listView = listView(main);
        // With nothing locked, position 0 is the Unlocked header, 1 is atlas and 2 is Browser, so
        // this locks Browser.
        listView.performItemClick(null, 2, 0);
        assertTrue(Host.await(() -> shows(main, "# Locked apps", "Browser", "# Unlocked apps", "atlas", "Camera", "Mail")));
        assertTrue(preferences.getLockedApps().contains("com.example.browser"));

        // Position 1 is now Browser under the Locked header. Unlocking it empties that group, and
        // its header disappears.
        listView.performItemClick(null, 1, 0);
        assertTrue(Host.await(() -> shows(main, "# Unlocked apps", "atlas", "Browser", "Camera", "Mail")));
        assertTrue(preferences.getLockedApps().isEmpty());

        // With nothing locked, select all locks all four. The second tap below, with all four
        // locked, unlocks them all.
        Host.tap(main, R.id.linear_layout_main_activity_select_all);
        assertTrue(Host.await(() -> shows(main, "# Locked apps", "atlas", "Browser", "Camera", "Mail")));
        assertEquals(4, preferences.getLockedApps().size());
        assertEquals("Locked apps: 4/4", info(main));

        Host.tap(main, R.id.linear_layout_main_activity_select_all);
        assertTrue(Host.await(() -> shows(main, "# Unlocked apps", "atlas", "Browser", "Camera", "Mail")));
        assertTrue(preferences.getLockedApps().isEmpty());
    }

    @Test
    public void searchShowsMatchingLabelsInAnyCaseAndClosingRestoresTheList() throws Exception {
        final MainActivity main = list();
        SearchView search = Host.find(main.getWindow().getDecorView(), SearchView.class);
        Host.tap(search.findViewById(R.id.search_button));
        // "AM" matched without regard to case occurs only in "Camera" among the four labels.
        search.setQuery("AM", false);
        assertTrue(Host.await(() -> shows(main, "# Unlocked apps", "Camera")));

        Host.tap(search.findViewById(R.id.search_close_btn));
        assertTrue(search.isIconified());
        assertTrue(Host.await(() -> shows(main, "# Unlocked apps", "atlas", "Browser", "Camera", "Mail")));
    }

    @Test
    public void firstResumeAsksForUsageAccessThenShowsTheFirstLaunchMessageOnce() throws Exception {
        // With usage access ignored, the first resume shows secure_lollipop instead, and the
        // first-launch flag stays true.
        preferences.setFirstGeneralModeLaunch(true);
        AppOpsManager appOps = (AppOpsManager) Host.app().getSystemService(Context.APP_OPS_SERVICE);
        int uid = Host.app().getApplicationInfo().uid;
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, Host.app().getPackageName(),
                AppOpsManager.MODE_IGNORED);
        MainActivity main = list();
        assertEquals(main.getString(R.string.secure_lollipop), Host.message());
        assertTrue(preferences.isFirstGeneralModeLaunch());

        // Once access is allowed, the first-launch message shows and the protection service is
        // started.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, Host.app().getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        main = list();
        assertEquals(main.getString(R.string.general_operating_mode_first_launch_message), Host.message());
        assertNotNull(Host.awaitService(AppProtectionService.class, Host.START));

        // A third launch must add no dialog, proving the first-launch message shows only once.
        int shown = ShadowDialog.getShownDialogs().size();
        list();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void packageChangesReloadTheListAndARemovedAppLeavesTheLockedSet() throws Exception {
        preferences.addLockedApp("com.example.mail");
        final MainActivity main = list();
        Host.install("com.example.notes", "Notes", Intent.CATEGORY_LAUNCHER);
        // The broadcast is sent by hand after installing, and the list must reload to include
        // Notes.
        main.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes")));
        assertTrue(Host.await(() -> rows(main).contains("Notes")));

        // EXTRA_REPLACING marks an update, so Mail must stay in the locked set.
        main.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.mail"))
                .putExtra(Intent.EXTRA_REPLACING, true));
        Host.idle();
        assertTrue(preferences.getLockedApps().contains("com.example.mail"));
        // The update's reload fills the cache first, so the removal's reload reads the apps anew.
        assertTrue(Host.await(() -> AppEntryCache.getInstance().hasEntries()));
        // A real removal takes the package away and omits EXTRA_REPLACING. Mail then leaves both
        // the list and the locked set, and Notes stays in the unlocked group.
        shadowOf(main.getPackageManager()).removePackage("com.example.mail");
        main.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.mail")));
        assertTrue(Host.await(() -> shows(main, "# Unlocked apps", "atlas", "Browser", "Camera", "Notes")));
        assertFalse(preferences.getLockedApps().contains("com.example.mail"));
    }

    @Test
    public void registrationIdIsStoredOncePerAppVersion() throws Exception {
        list();
        assertTrue(Host.await(() -> !preferences.getRegistrationId().isEmpty()));
        // The installed versionCode is 1 here, as this assertion expects.
        assertEquals(1, preferences.getAppVersion());
        String first = preferences.getRegistrationId();

        list();
        // The fixed wait gives a registration thread time to run if one were started. The id must
        // not change, since version 1 is already stored.
        Thread.sleep(200);
        assertEquals(first, preferences.getRegistrationId());

        // A stored version that differs from the installed 1 forces registration again, which
        // replaces the id.
        preferences.setAppVersion(0);
        list();
        assertTrue(Host.await(() -> !first.equals(preferences.getRegistrationId())));
        assertEquals(1, preferences.getAppVersion());
    }

    @Test
    public void backClosesSearchFirstThenTheApp() throws Exception {
        StartActivity start = Host.launch(StartActivity.class);
        EntranceActivity entrance = Host.open(EntranceActivity.class);
        // The PIN is entered on the entrance screen before MainActivity opens.
        Host.pin(entrance, "1234");
        Host.finish(entrance, start);
        MainActivity main = Host.open(MainActivity.class);
        SearchView search = Host.find(main.getWindow().getDecorView(), SearchView.class);
        Host.tap(search.findViewById(R.id.search_button));

        // The first back only iconifies the open search. The second leaves MainActivity, and the
        // start screen then finishes as well.
        main.onBackPressed();
        assertTrue(search.isIconified());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        Host.finish(main, start);
        assertTrue(start.isFinishing());
    }
}
