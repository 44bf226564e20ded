/*
 * Draws one horizontal band for each entry of a list of string lists, stacked upward from the
 * bottom, with a large gray title for each band over a triangle background. setValue stores the
 * data and reads the colorful preference, then calls initView. initView picks the title size and a
 * base size for the band lines by shrinking each in steps of 10 until they fit. onDraw uses both
 * sizes, and the base class then draws the message in the corner.
 */
package de.elravex.myd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import java.util.ArrayList;

public class ViewAutoDilts extends ViewBase implements Constants {
	private Paint paint = null;
	/**
	 * txtBigSize is one title size shared by every band; txtSmallSize is the base that each band
	 * line's size is divided from.
	 */
	private float txtBigSize=0, txtSmallSize=0;
	private String autodilts[];
	private ArrayList<ArrayList<String>> list;
	private boolean colorful = true;
	private Context context;


	// ================================== Construction =======================================
	public ViewAutoDilts(Context ctx) {
		super(ctx); context=ctx;
	}

	public ViewAutoDilts(Context ctx, AttributeSet attrs) {
		super(ctx,attrs); 
		context=ctx;
	}

	@Override
	public void initView() {
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(1);
		paint.setAntiAlias(true);
		paint.setDither(true);
		// Starts one step above height/(bands+1), so the first pass tests exactly that size.
		// Example: height 600 and 2 bands give 210, so the first size tested is 200.
		txtBigSize = getHeight()/(list.size()+1)+10;
		float txtWidth;
		// The loop reads autodilts up to list.size(), so the array needs at least that many
		// titles.
		do {
			txtWidth = 0; 
			txtBigSize = txtBigSize-10;
			paint.setTextSize(txtBigSize);
			for(int i=0;i<list.size();i++) {
				txtWidth = Math.max(txtWidth, getTextWidth(autodilts[i]));
			}
		} while (txtWidth>getWidth());
		
		txtSmallSize = getHeight();
		float txtHeight;
		
		if (list != null && list.size()>0) {
			// Shrinks until four sample lines at txtSmallSize/8, /7, /6 and /5 together fit in one
			// band's height.
			do {
				txtSmallSize = txtSmallSize-10;
				txtHeight = 0; 
				for (int i=0;i<4;i++) {
					float t = txtSmallSize/(8-i);
					paint.setTextSize(t);
					txtHeight+=getTextHeight("Any Text");
				}
			} while (txtHeight>getHeight()/list.size());
		}
		
		invalidate();
	}
	
	public void setValue(ArrayList<ArrayList<String>>list, String msg, String autodilts[]) {
		colorful = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
				context.getString(R.string.pref_colorfulkey), true);
		this.list = list; 
		// The array is cloned, so later changes to the caller's array leave the titles unchanged.
		this.autodilts = autodilts.clone();
		// The sizes depend on the new list, so they are recomputed here as well as on each layout
		// through the base class.
		initView();
		super.setValue(msg);
		invalidate();
	}
	
	// ================================== Drawing =======================================
	@Override
	protected void onDraw(Canvas canvas) {
		paint.setTextAlign(Paint.Align.CENTER);
		int colDark = Color.parseColor(getResources().getString(R.color.evadark));
		// Colorful mode fills the triangle with thick dark lines that fan from every 20 px of the
		// bottom edge to the top center. Otherwise only the two sides are drawn.
		if (colorful) {
			paint.setStrokeWidth(20);
			paint.setColor(colDark);
			for(int x=0;x<=getWidth();x+=20) {
				canvas.drawLine(x, getHeight(), getWidth()/2, 0, paint);
			}
			canvas.drawLine(0, getHeight(), getWidth(), getHeight(), paint);
		} else {
			paint.setStrokeWidth(2);
			canvas.drawLine(0, getHeight(), getWidth()/2, 0, paint);
			canvas.drawLine(getWidth(), getHeight(), getWidth()/2, 0, paint);
		}
		paint.setColor(Color.BLACK);
		int colLight = Color.parseColor(getResources().getString(R.color.graylight));
		paint.setStrokeWidth(2);
		for(int i=0;i<list.size();i++) { //each autodilts for each algorithm
			// h is the bottom edge of band i, so band 0 sits at the bottom of the view.
			int h = getHeight()*(list.size()-i)/list.size();
			int w = getWidth()*i/(list.size()*2);
			ArrayList<String> one = list.get(i);
			float py=5;
			paint.setColor(colLight);
			paint.setTextSize(txtBigSize);
			canvas.drawText(autodilts[i], getWidth()/2, h-txtBigSize/5, paint);
			paint.setColor(Color.BLACK);
			for(int j=0;j<one.size();j++) { //each required activity
				// Strings are taken last to first, and the divisor shrinks as j grows. Example: 3
				// strings and base 120 start at 1+120/7 for j=0 and 1+120/5 for j=2. The loop then
				// takes off 1 or more until the line fits the width.
				float t = 1+txtSmallSize/(4+one.size()-j);
				String txt = one.get(one.size()-1-j);
				do {
					t=t-1;
					paint.setTextSize(t);
				} while (getTextWidth(txt)>=getWidth());
				canvas.drawText(txt,getWidth()/2,getHeight()-(getHeight()*i/list.size()+py),paint);
				// Each line rises by its size plus 2, starting 5 px above the band bottom.
				py+=t+2;
			}
		}
		super.onDraw(canvas);		
	}
	
	/**
	 * Returns the right edge of the bounds (left plus width) at the paint's current size.
	 */
	public int getTextWidth(String txt) {
        Rect textRect = new Rect();
		paint.getTextBounds(txt, 0, txt.length(), textRect);
		int w = textRect.left+textRect.width();
		return w;
	}

	public int getTextHeight(String txt) {
        Rect textRect = new Rect();
		paint.getTextBounds(txt, 0, txt.length(), textRect);
		int h = textRect.bottom+textRect.height();
		return h;
	}
}
