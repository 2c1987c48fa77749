package com.torrorio.sgbuses;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Popup row of ActionItems, each an icon over its title, shown below the view it is anchored to.
 */
public class QuickAction {
	private final View anchor;
	private final PopupWindow window;
	private final LinearLayout track;

	public QuickAction(View anchor) {
		this.anchor = anchor;
		track = new LinearLayout(anchor.getContext());
		track.setOrientation(LinearLayout.HORIZONTAL);
		track.setBackgroundColor(Color.rgb(0x1E, 0x3A, 0x5F));
		// The scroller lets a row that is wider than the screen scroll sideways instead of being
		// clipped.
		HorizontalScrollView scroller = new HorizontalScrollView(anchor.getContext());
		scroller.addView(track);
		// Focusable, so the popup takes touches and the back key while it is shown.
		window = new PopupWindow(scroller, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// PopupWindow only dismisses on an outside touch when it has a background, hence the
		// transparent one.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem item) {
		// An item added to two popups keeps only the last one as its container.
		item.container = this;
		TextView button = new TextView(anchor.getContext());
		button.setText(item.title);
		button.setTextColor(Color.WHITE);
		button.setGravity(Gravity.CENTER);
		button.setPadding(12, 8, 12, 8);
		button.setCompoundDrawablesWithIntrinsicBounds(null, item.icon, null, null);
		button.setOnClickListener(item.listener);
		track.addView(button);
	}

	/** Style 3, used by long presses, pops the row up like a dialog; the others fade in like a toast. */
	public void setAnimStyle(int animStyle) {
		window.setAnimationStyle(animStyle == 3 ? android.R.style.Animation_Dialog : android.R.style.Animation_Toast);
	}

	public void show() {
		window.showAsDropDown(anchor);
	}

	public void dismiss() {
		window.dismiss();
	}
}
