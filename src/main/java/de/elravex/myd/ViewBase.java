/*
 * A base view that runs the subclass's initView once after layout, so sizes can depend on the
 * laid-out dimensions. It also draws an optional message near the top-right corner. initFlag is
 * cleared on attach and on a configuration change, so the next layout runs initView again.
 */
package de.elravex.myd;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class ViewBase extends View {
	private String txt = "";
	private boolean initFlag = false;
	private Rect range = new Rect();

	// ================================== Construction =======================================
	public ViewBase(Context ctx) {
		super(ctx); 
	}

	public ViewBase(Context ctx, AttributeSet attrs) {
		super(ctx,attrs); 
	}

	public void setValue(String txt) {
		this.txt = txt;
		invalidate();
	}
	// ================================== Drawing =======================================
	@Override
	protected void onDraw(Canvas canvas) {
		Paint p=new Paint();
		if (txt != null && txt.length()>0) {
			p.setStyle(Paint.Style.FILL);
			p.setStrokeWidth(1);
			p.setAntiAlias(true);
			p.setDither(true);
			// The text size is a fortieth of the height, and never below 12.
			p.setTextSize(Math.max(12, getHeight()/40));
			p.setTextAlign(Paint.Align.CENTER);
			p.getTextBounds(txt, 0, txt.length(), range);
			// step is the average character width, and it serves as the margin. Example: bounds
			// 120 px wide for 10 characters put the text 12 px from the right edge, with its
			// baseline 12 px below its height.
			float step = range.width()/txt.length();
			p.setColor(Color.BLACK);
			p.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(txt, getWidth()-(range.width()+step), range.height()+step, p);
		}
		super.onDraw(canvas);
	}
	
	/**
	 * True once initView has run after the last attach or configuration change.
	 */
	public boolean isReady() { return initFlag; }
	
	@Override
	 protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		initFlag = false;
	}
	
	@Override
	 protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		initFlag = false;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// A layout can happen many times, and the flag keeps initView to the first one.
		if (!initFlag) {
			initView();
			initFlag = true;
		}
	}
	
	protected void initView() {}

}
