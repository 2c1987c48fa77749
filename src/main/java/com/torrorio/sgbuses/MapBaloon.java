/*
 * A LinearLayout that paints a speech-balloon shape behind its child views: a translucent white
 * rounded body over the top two thirds of its measured height, with a triangular pointer in the
 * bottom third.
 */
package com.torrorio.sgbuses;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MapBaloon extends LinearLayout {

	public MapBaloon(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MapBaloon(Context context) {
		super(context);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		//fully transparent rect over the whole view
		Paint p = new Paint();
		// Alpha 0 makes this first rounded rect paint nothing visible.
		p.setARGB(0,0,0,0);
		RectF bg_rectf = new RectF();
		bg_rectf.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
		canvas.drawRoundRect(bg_rectf, 5f, 5f, p);
		
		//balloon body over the top two thirds
		RectF rect = new RectF();
		
		
		// Integer division runs before the multiply, so a height of 100 gives 100 / 3 * 2 = 66.
		rect.set(0, 0, getMeasuredWidth(), getMeasuredHeight() / 3 * 2);
		
		//frosted white
		p.setARGB(230, 255, 255, 255);
		canvas.drawRoundRect(rect, 10f, 10f, p);
		
		//pointer triangle below the body
		Path path = new Path();
		// With a width of 200 the pointer's base runs from x 125 to 150 and its tip sits at x 100
		// on the bottom edge.
		path.moveTo(getMeasuredWidth() / 8 * 5, getMeasuredHeight() / 3 * 2);
		path.lineTo(getMeasuredWidth() / 2, getMeasuredHeight());
		path.lineTo(getMeasuredWidth() / 4 * 3, getMeasuredHeight() / 3 * 2);
		canvas.drawPath(path, p);
		
	    // Called last so the child views draw on top of the balloon shape.
	    super.dispatchDraw(canvas);
	}
}
