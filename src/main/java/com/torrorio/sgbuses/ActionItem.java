package com.torrorio.sgbuses;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One entry of a QuickAction popup: an icon, a title and the listener run when it is tapped.
 */
public class ActionItem {
	String title;
	Drawable icon;
	View.OnClickListener listener;

	/** The popup this item was last added to; its dismiss() closes that popup. */
	public QuickAction container;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	/**
	 * The listener is copied onto the button when the item is added to a QuickAction, so a
	 * listener set after addActionItem never reaches that button.
	 */
	public void setOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}
}
