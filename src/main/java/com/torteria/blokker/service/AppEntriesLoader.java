/*
 * A background RoboSpice request that builds the app lists shown to the user. loadAppEntries
 * gathers launchable installed apps into AppEntryCache once, then marks each entry locked or not
 * from the locked set saved in AppPreferences. It filters by label text and splits the entries
 * into up to three lists chosen by resultFlags. It then sorts those lists, preloads their icons
 * through AppIconCache and records the counts. setService must be called before the request runs;
 * without a service the result is null.
 */
package com.torteria.blokker.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.torteria.blokker.AppPreferences;
import com.torteria.blokker.R;
import com.octo.android.robospice.request.SpiceRequest;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class AppEntriesLoader extends SpiceRequest<AppEntriesResult> {

    /**
     * Orders entries by label with a Collator for the default locale, so the order follows locale
     * rules rather than raw character codes.
     */
    public static final Comparator<AppEntry> LABEL_COMPARATOR
            = new Comparator<AppEntry>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(AppEntry object1, AppEntry object2) {
            return collator.compare(object1.getLabel(), object2.getLabel());
        }
    };

    public static final Comparator<AppEntry> INSTALL_DATE_COMPARATOR
            = new Comparator<AppEntry>() {

        @Override
        public int compare(AppEntry object1, AppEntry object2) {
            long date1 = object1.getInstallDate();
            long date2 = object2.getInstallDate();
            // Oldest install first. It compares the long values directly instead of subtracting
            // them, so a large gap cannot overflow into the wrong sign.
            return date1 < date2 ? -1 : (date1 == date2 ? 0 : 1);
        }
    };

    /**
     * The value 1 picks label order; any other value picks install-date order.
     */
    private int sortMode;
    /**
     * Bit 4 asks for the full list, bit 8 for locked apps and 0x10 for unlocked apps; the value is
     * also copied into the result.
     */
    private int resultFlags;
    private AppEntriesService service;
    /**
     * A case-insensitive substring matched against labels; null or empty turns filtering off.
     */
    private String filterText;

    /**
     * Returns the package of the activity that the package manager resolves as the default handler
     * for the home intent.
     */
    public static String getHomePackageName(PackageManager pm) {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        final ResolveInfo res =
                pm.resolveActivity(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        return res.activityInfo.packageName;
    }

    public static String getDefaultBrowserPackageName(PackageManager pm) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://"));
        final ResolveInfo res =
                pm.resolveActivity(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        // When the resolved activity is the system chooser, no default browser has been picked, so
        // null is returned instead of the chooser's package.
        if ("com.android.internal.app.ResolverActivity".equalsIgnoreCase(
                res.activityInfo.name)) {
            return null;
        }
        return res.activityInfo.packageName;
    }

    /**
     * Appends one AppEntry for each installed app that has a launch intent. It skips this app, the
     * home app and every package in the unlocked_packages resource, all compared
     * case-insensitively. NameNotFoundException from getPackageInfo propagates to the caller.
     */
    private void collectInstalledApps(Context context,
                                      List<AppEntry> appEntries)
            throws PackageManager.NameNotFoundException {
        // Our own package is skipped
        final String ourPackageName = context.getPackageName();

        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages =
                pm.getInstalledApplications(0);

        // Determine package name of home application
        String homePackageName = getHomePackageName(pm);

        // Packages in this resource array are left out of the list entirely, so they can never be
        // marked locked here.
        String[] unlockedPackages =
                context.getResources().getStringArray(
                        R.array.unlocked_packages);

        // Enumerate all packages
        for (ApplicationInfo appInfo : packages) {
            // Collect only packages, that can be launched by user
            if (pm.getLaunchIntentForPackage(appInfo.packageName) == null) continue;
            if (ourPackageName.equalsIgnoreCase(appInfo.packageName)) continue;
            // Skip home application
            if (homePackageName.equalsIgnoreCase(appInfo.packageName)) continue;

            boolean skipUnlocked = false;
            for (String s : unlockedPackages) {
                if (s.equalsIgnoreCase(appInfo.packageName)) {
                    skipUnlocked = true;
                    break;
                }
            }
            if (skipUnlocked) continue;
            // Make internal copy of application, and add it to
            // array.
            CharSequence label = appInfo.loadLabel(pm);
            AppEntry entry = new AppEntry();
            entry.setPackageName(appInfo.packageName);
            entry.setLabel(label.toString());
            entry.setLocked(false);
            PackageInfo packageInfo = pm.getPackageInfo(appInfo.packageName, 0);
            // The install time feeds INSTALL_DATE_COMPARATOR. The update time becomes part of the
            // icon URI, so an updated app gets a fresh icon cache key.
            entry.setInstallDate(packageInfo.firstInstallTime);
            entry.setUpdateDate(packageInfo.lastUpdateTime);
            appEntries.add(entry);
        }
    }

    /**
     * RoboSpice calls this to run the request; it only delegates, because all data comes from the
     * package manager and preferences.
     */
    @Override
    public AppEntriesResult loadDataFromNetwork() throws Exception {
        return loadAppEntries();
    }

    public AppEntriesLoader(String filterText, int sortMode, int resultFlags) {
        super(AppEntriesResult.class);
        this.filterText = filterText;
        this.sortMode = sortMode;
        this.resultFlags = resultFlags;
    }

    public AppEntriesResult loadAppEntries() throws Exception {
        AppEntriesResult result = null;
        if (service != null) {
            result = new AppEntriesResult();
            result.setResultFlags(resultFlags);
            Context applicationContext = service.getApplicationContext();
            List<AppEntry> allEntries = AppEntryCache.getInstance().getEntries();
            // On a cold cache the empty list from getEntries is filled in place and stored, so
            // later loads skip the package scan until the cache is cleared.
            if (!AppEntryCache.getInstance().hasEntries()) {
                collectInstalledApps(applicationContext, allEntries);
                // Cache entries
                AppEntryCache.getInstance().setEntries(allEntries);
            }

            AppPreferences preferences = new AppPreferences(applicationContext);
            Set<String> lockedApps = preferences.getLockedApps();

            // Example: resultFlags 0x18 (8 | 0x10) builds the locked and unlocked lists and leaves
            // all null; any list not requested stays null in the result.
            boolean getAll = (resultFlags & 4) != 0;
            boolean getLocked = (resultFlags & 8) != 0;
            boolean getUnlocked = (resultFlags & 0x10) != 0;

            ArrayList<AppEntry> all = getAll ? new ArrayList<AppEntry>() : null;
            ArrayList<AppEntry> locked = getLocked ? new ArrayList<AppEntry>() : null;
            ArrayList<AppEntry> unlocked = getUnlocked ? new ArrayList<AppEntry>() : null;

            boolean filter;
            // TextUtils.isEmpty treats null and the empty string alike, so either one means no
            // filter.
            filter = !TextUtils.isEmpty(filterText);
            boolean filtered = false;

            for(AppEntry entry : allEntries) {
                if (filter) {
                    filtered = false;
                    // An entry with an empty label never matches a non-empty filter.
                    boolean isNotEmpty = !TextUtils.isEmpty(entry.getLabel());
                    if (isNotEmpty) {
                        filtered = StringUtils.containsIgnoreCase(entry.getLabel(),
                                filterText);
                    }
                } else {
                    filtered = true;
                }

                if (filtered) {
                    boolean packageLocked = lockedApps.contains(entry.getPackageName());
                    // Locked state is refreshed from the saved set on every load, so a change in
                    // preferences shows up without a new package scan.
                    entry.setLocked(packageLocked);
                    if (getAll) {
                        all.add(entry);
                    }
                    if (getLocked && packageLocked) {
                        locked.add(entry);
                    }
                    if(getUnlocked && !packageLocked) {
                        unlocked.add(entry);
                    }
                }
            }

            Comparator<AppEntry> comparator;
            // Example: sortMode 1 sorts by label, while 0 or any other value sorts by install
            // date, oldest first.
            if (sortMode == 1) {
                comparator = LABEL_COMPARATOR;
            } else {
                comparator = INSTALL_DATE_COMPARATOR;
            }

            if (getAll) {
                Collections.sort(all, comparator);
            }
            if (getLocked) {
                Collections.sort(locked, comparator);
            }
            if (getUnlocked) {
                Collections.sort(unlocked, comparator);
            }

            // Preload icons into cache
            if (getAll) {
                // When the full list exists it already holds every filtered locked and unlocked
                // entry, so preloading it alone covers the other lists.
                for(AppEntry appEntry : all) {
                    AppIconCache.preloadIcon(appEntry);
                }
            } else {
                if (getLocked) {
                    for(AppEntry appEntry : locked) {
                        AppIconCache.preloadIcon(appEntry);
                    }
                }
                if (getUnlocked) {
                    for(AppEntry appEntry : unlocked) {
                        AppIconCache.preloadIcon(appEntry);
                    }
                }
            }

            // Collect statistics
            int allCount = allEntries.size();
            // Counts ignore the filter. lockedCount counts the collected apps in the saved set, so
            // saved names of apps not collected are left out.
            int lockedCount = 0;
            for (AppEntry appEntry : allEntries)
                if (lockedApps.contains(appEntry.getPackageName()))
                    lockedCount++;
            // Example: 40 collected apps with 12 of them in the saved set give 28 unlocked.
            int unlockedCount = allCount - lockedCount;

            result.setAllAppsCount(allCount);
            result.setLockedAppsCount(lockedCount);
            result.setUnlockedAppsCount(unlockedCount);
            result.setAllApps(all);
            result.setLockedApps(locked);
            result.setUnlockedApps(unlocked);
        }
        return result;
    }

    /**
     * Must be set before the request runs; its application context is used for package manager and
     * preference access.
     */
    public void setService(AppEntriesService service) {
        this.service = service;
    }
}
