/*
 * Feeds a ListView a flat list of rows of two kinds: section headers (type 0, with a String
 * payload) and app rows (type 1, with an AppEntry payload). Callers replace the whole list through
 * setItems. getView then inflates or recycles a view for each kind, keeping view holders in each
 * view's tag. An app row draws its icon from AppIconCache, its label, and a checked or unchecked
 * mark from its locked state.
 */
package com.torteria.blokker.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torteria.blokker.R;
import com.torteria.blokker.service.AppEntry;
import com.torteria.blokker.service.AppIconCache;

import java.util.Collection;
import java.util.List;

public class AppListAdapter extends ArrayAdapter<AppListAdapter.AppListItem> {

	public AppListAdapter(Context context) {
		super(context, R.layout.list_item);
		inflater = LayoutInflater.from(context);
		checkedIcon = context.getResources().getDrawable(R.drawable.appentry_checked);
		uncheckedIcon = context.getResources().getDrawable(R.drawable.appentry_unchecked);
	}
	
	private final LayoutInflater inflater;
	private final Drawable checkedIcon;
	private final Drawable uncheckedIcon;
	
	/**
	 * Null clears the list. Contents are replaced, not merged, and a single notifyDataSetChanged
	 * follows.
	 */
	public void setItems(List<AppListItem> items) {
		clear();
		if (items != null)
			addAll(items);
		notifyDataSetChanged();
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void addAll(Collection<? extends AppListItem> items) {
		// ArrayAdapter.addAll only exists from API 11, so older devices add the items one at a
		// time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			super.addAll(items);
		} else {
			for (AppListItem item : items) {
				super.add(item);
			}
		}
	}

	@Override
	public int getViewTypeCount() {
		// Must match the two row kinds, because getItemViewType returns the item's type directly,
		// so every item's type has to be 0 or 1.
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		return getItem(position).type;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
				
		final AppListItem item = getItem(position);
		
		if (item.type == 0) {
			
			HeaderViewHolder holder;
			// The instanceof check stops a recycled view built for the other row kind from being
			// reused here.
			if (convertView != null && convertView.getTag() instanceof HeaderViewHolder) {
				holder = (HeaderViewHolder)convertView.getTag();
			} else {
				convertView = inflater.inflate(R.layout.list_header, parent, false);
				holder = new HeaderViewHolder();
				holder.headerText = (TextView)convertView.findViewById(R.id.text_view_list_header);
				convertView.setTag(holder);
			}
			
			final String headerText = (String)item.payload;
			holder.headerText.setText(headerText);
			
		} else if (item.type == 1) {
			
			ItemViewHolder holder;
			if (convertView != null && convertView.getTag() instanceof ItemViewHolder) {
				holder = (ItemViewHolder)convertView.getTag();
			} else {
				convertView = inflater.inflate(R.layout.list_item, parent, false);
				holder = new ItemViewHolder();
				holder.icon = (ImageView)convertView.findViewById(R.id.image_view_list_item_icon);
				holder.label = (TextView)convertView.findViewById(R.id.text_view_list_item);
				holder.stateIcon = (ImageView)convertView.findViewById(R.id.image_view_list_item_state);
				holder.separator = convertView.findViewById(R.id.view_list_item_separator);
				convertView.setTag(holder);
			}
			
			AppEntry app = (AppEntry)item.payload;
			Bitmap bitmap = AppIconCache.getIcon(app);
			holder.icon.setImageBitmap(bitmap);
			holder.label.setText(app.getLabel());
			if (app.isLocked()) {
				holder.stateIcon.setImageDrawable(checkedIcon);
			} else {
				holder.stateIcon.setImageDrawable(uncheckedIcon);
			}
			
			// The separator shows only when the next row is another app row, so the last app in
			// each group and the last row overall have none. Example: for [header, A, B, header,
			// C], A gets a separator while B and C get none.
			final int nextPosition = position + 1;
			if (nextPosition < getCount()) {
				final AppListAdapter.AppListItem nextItem = getItem(nextPosition);
				if (nextItem.type == 1) {
					holder.separator.setVisibility(View.VISIBLE);
				} else {
					holder.separator.setVisibility(View.INVISIBLE);
				}
			} else {
				holder.separator.setVisibility(View.INVISIBLE);
			}
		}
		
		return convertView;
	}
	
	private static class HeaderViewHolder {
		public TextView headerText;
	}
	
	private static class ItemViewHolder {
		public ImageView icon;
		public TextView label;
		public ImageView stateIcon;
		public View separator;
	}
	
	/**
	 * One list row: type 0 is a header with a String payload, and type 1 is an app with an
	 * AppEntry payload.
	 */
	public static class AppListItem {
		public int type;
		public Object payload;
	}
}
