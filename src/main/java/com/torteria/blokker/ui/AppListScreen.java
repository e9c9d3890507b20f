/*
 * Shows the user's apps in locked and unlocked groups and lets taps change which are locked.
 * attach must run first, because it inflates the layout into the activity's container and looks up
 * every view the other methods use. showLoading hides the list behind a progress indicator.
 * bindResult turns an AppEntriesResult into header and app rows for AppListAdapter. Taps only
 * write to AppPreferences and notify the listener. refresh redraws the count and checkbox from the
 * last bound result.
 */
package com.torteria.blokker.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torteria.blokker.AppPreferences;
import com.torteria.blokker.MainActivity;
import com.torteria.blokker.R;
import com.torteria.blokker.service.AppEntriesResult;
import com.torteria.blokker.service.AppEntry;
import com.torteria.blokker.ui.AppListAdapter.AppListItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AppListScreen extends Screen {

	private MainActivity activity;
	
	private LinearLayout progressLayout;
	private ListView listView;
	private TextView infoText;
	private LinearLayout headerLayout;
	private LinearLayout selectAllLayout;
	private CheckBox selectAllBox;
	
	private AppEntriesResult appsResult;
	
	@Override
	public void attach(MainActivity activity) {
		this.activity = activity;
		
		this.activity.setResultFlags(24, false);
		
		final FrameLayout layout = (FrameLayout)this.activity.findViewById(R.id.frame_layout_main_activity_container);
		final View view = this.activity.getLayoutInflater().inflate(R.layout.activity_main_list, null);
		progressLayout = (LinearLayout)view.findViewById(R.id.linear_layout_main_activity_progress);
		listView = (ListView)view.findViewById(R.id.list_view_main_activity);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Header rows ignore taps. An app row flips its package between locked and
				// unlocked in the stored preferences.
				final AppListAdapter.AppListItem item = ((AppListAdapter)parent.getAdapter()).getItem(position);
				if (item.type == 1) {
					AppEntry entry = (AppEntry)item.payload;
					AppPreferences pref = new AppPreferences(AppListScreen.this.activity);
					boolean selected;
					if (entry.isLocked()) {
						pref.removeLockedApp(entry.getPackageName());
						selected = false;
					} else {
						pref.addLockedApp(entry.getPackageName());
						selected = true;
					}
					// Nothing here rebinds or refreshes the screen, so any visible update after
					// the tap is left to the listener.
					if (listener != null)
						listener.onSelectionChanged(view, selected);
				}
			}
		});
		headerLayout = (LinearLayout)view.findViewById(R.id.linear_layout_main_activity_header);
		infoText = (TextView)view.findViewById(R.id.text_view_main_activity_select_info);
		infoText.setText(this.activity.getString(R.string.select_app_help));
		selectAllLayout = (LinearLayout)view.findViewById(R.id.linear_layout_main_activity_select_all);
		selectAllBox = (CheckBox)view.findViewById(R.id.check_box_main_activity_select_all);
		// The box only displays state. Taps land on the surrounding layout, and refresh sets the
		// checkmark.
		selectAllBox.setClickable(false);
		selectAllLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (appsResult != null) {
					AppPreferences pref = new AppPreferences(AppListScreen.this.activity);
					// If any app is unlocked, all unlocked ones get locked; only when every app is
					// locked are they all unlocked. Example: 3 of 5 locked locks the other 2, 5 of
					// 5 unlocks all 5, and 0 of 0 takes the unlock branch over an empty list.
					if (appsResult.getLockedAppsCount() < appsResult.getAllAppsCount()) {
						// lock all apps
						Iterator<AppEntry> iter = appsResult.getUnlockedApps().iterator();
						while (iter.hasNext()) {
							pref.addLockedApp(iter.next().getPackageName());
						}
					} else {
						// unlock all apps
						Iterator<AppEntry> iter = appsResult.getLockedApps().iterator();
						while (iter.hasNext()) {
							pref.removeLockedApp(iter.next().getPackageName());
						}
					}
					// A bulk change reports a null view and true, whichever way the selection
					// went.
					if (listener != null)
						listener.onSelectionChanged(null, true);
				}
			}
		});
		layout.addView(view);
	}

	@Override
	public void showLoading() {
		headerLayout.setVisibility(LinearLayout.INVISIBLE);
		listView.setVisibility(ListView.INVISIBLE);
		progressLayout.setVisibility(LinearLayout.VISIBLE);
	}
	
	@Override
	public void refresh() {
		// Before the first bindResult there is nothing to show, so this does nothing.
		if (appsResult != null) {
			((AppListAdapter)listView.getAdapter()).notifyDataSetChanged();
			final String selectionStatus = activity.getString(R.string.already_selected) + " " 
					+ appsResult.getLockedAppsCount() + "/" + appsResult.getAllAppsCount();
			infoText.setText(selectionStatus);
			
			// The box is checked exactly when every app is locked, which includes an empty list (0
			// of 0).
			if (appsResult.getLockedAppsCount() == appsResult.getAllAppsCount()) {
				selectAllBox.setChecked(true);
			} else {
				selectAllBox.setChecked(false);
			}
		}
	}

	@Override
	public void bindResult(AppEntriesResult result) {
		appsResult = result;
		
		final List<AppEntry> lockedApps = appsResult.getLockedApps();
		final List<AppEntry> unlockedApps = appsResult.getUnlockedApps();
		
		// ListView with header
		final int listSize = lockedApps.size() + unlockedApps.size() + 2;
		// The capacity allows for both group headers. With 2 locked and 0 unlocked apps it is 4,
		// though only 3 rows are added, because an empty group gets no header.
		final ArrayList<AppListItem> items = new ArrayList<AppListItem>(listSize);
		
		if (lockedApps.size() > 0) {
			AppListItem headerItem = new AppListItem();
			headerItem.type = 0;
			headerItem.payload = activity.getString(R.string.locked_apps_list_header);
			items.add(headerItem);
			for (AppEntry app : lockedApps) {
				AppListItem item = new AppListItem();
				item.type = 1;
				item.payload = app;
				items.add(item);
			}
		}
		
		if (unlockedApps.size() > 0) {
			AppListItem headerItem = new AppListItem();
			headerItem.type = 0;
			headerItem.payload = activity.getString(R.string.unlocked_apps_list_header);
			items.add(headerItem);
			for (AppEntry app : unlockedApps) {
				AppListItem item = new AppListItem();
				item.type = 1;
				item.payload = app;
				items.add(item);
			}
		}
		
		AppListAdapter adapter = (AppListAdapter)listView.getAdapter();
		// The adapter is created on the first bind and reused afterwards, so later binds only swap
		// its items.
		if (adapter == null) {
			adapter = new AppListAdapter(activity);
			adapter.setItems(items);
			listView.setAdapter(adapter);
		} else {
			adapter.setItems(items);
		}
		
		// GONE frees the progress area's space here, while showLoading hides the list with
		// INVISIBLE so the list keeps its place.
		progressLayout.setVisibility(LinearLayout.GONE);
		headerLayout.setVisibility(LinearLayout.VISIBLE);
		listView.setVisibility(ListView.VISIBLE);	
		
		refresh();
	}

}
