/*
 * Base class for the screens MainActivity hosts. attach comes first, then showLoading, bindResult
 * and refresh. Subclasses report selection changes through the shared listener, which may be null.
 */
package com.torteria.blokker.ui;

import android.view.View;

import com.torteria.blokker.MainActivity;
import com.torteria.blokker.service.AppEntriesResult;

public abstract class Screen {	
	protected SelectionListener listener;
	
	public void setListener(SelectionListener listener) {
		this.listener = listener;
	}
	
	public interface SelectionListener {
		void onSelectionChanged(View view, boolean select);
	}
	
	abstract public void attach(MainActivity attachedActivity);
	abstract public void showLoading();
	abstract public void bindResult(AppEntriesResult results);
	abstract public void refresh();
}
