/*
 * Plots items as a scatter of labels, with x taken from each item's count and y from its points.
 * The lower an item's stddev, the darker its label. setValue finds the count and points ranges,
 * which drawX and drawY map into the view inside a frame margin. onDraw draws the category name,
 * center lines and smiley rows, then the labels. On the first draw after setValue it also records
 * each label's box, so getMessage can return every item under a touch point.
 */
package de.elravex.myd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import de.elravex.trace.UEHTraceIt;

import java.util.ArrayList;
import java.util.List;

public class ViewCategories extends ViewBase implements Constants {
	private Paint paint = new Paint();
	private Context context = null;
	/**
	 * The items, counts, points and stddev lists are parallel and indexed alike.
	 */
	private DBMindNow.ClsItemAvgPtsCnt data=null;
	private String category;
	private float charSize, frame;
	private double ptsHi, ptsLo; 
	private int cntHi, cntLo;
	private List<Rect> rects;
	
	// ================================== Construction =======================================
	public ViewCategories(Context ctx) {
		super(ctx); context=ctx;
	}

	public ViewCategories(Context ctx, AttributeSet attrs) {
		super(ctx,attrs); 
		context=ctx;
	}
	
	@Override
	public void initView() {
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(1);
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setTextSize(Math.max(12, getHeight()/30));
		frame = Math.max(12, getHeight()/30);

		invalidate();
	}

	public void setValue(DBMindNow.ClsItemAvgPtsCnt data, String category) {
		this.category=category;
		// A new empty list makes the next onDraw build hit boxes for the new data.
		rects = new ArrayList<Rect>();
		// Points start from 0 high and 60 low, so ptsLo never exceeds 60 and ptsHi is never below
		// 0.
		cntHi=0; cntLo=Integer.MAX_VALUE; ptsHi=0; ptsLo=60;
		this.data=data;
		for(int i=0;i<data.size();i++) {
			cntHi=Math.max(cntHi, data.counts.get(i));
			cntLo=Math.min(cntLo, data.counts.get(i));
			ptsHi=Math.max(ptsHi, data.points.get(i));
			ptsLo=Math.min(ptsLo, data.points.get(i));
		}
		// A single value spreads to one unit either side, so it is drawn in the middle.
		if (cntHi==cntLo) { cntLo--; cntHi++; }
		if (ptsHi==ptsLo) { ptsLo--; ptsHi++; }
		invalidate();
	}

	/**
	 * Boxes were added in item order, so i pairs each box with its item. All matching names are
	 * joined with newlines, and none gives an empty string.
	 */
	public String getMessage(float x, float y) {
		int i=0;
		String txt="";
		for(Rect r : rects) {
			if (r.contains((int)x,(int)y)) {
				if (txt.length()>0) txt+="\n"+data.items.get(i);
					else txt=data.items.get(i);
			}
			i++;
		}
		return txt;
	}
	
	// ================================== Drawing =======================================
	@Override
	protected void onDraw(Canvas canvas) {
		paint.setTextSize(getHeight()/10);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(Color.LTGRAY);
		// An empty category logs the problem and skips all drawing, including the base message.
		if (category == null || category.length()==0) {
			UEHTraceIt.add2EternalLog("Category problem: "+(category==null));
			return;
		}
		// The title and the horizontal center line sit at the middle of the points range.
		canvas.drawText(category, getWidth()/2, drawY(ptsLo+(ptsHi-ptsLo)/2), paint);
		int colLight = Color.parseColor(getResources().getString(R.color.evaverylight));
		paint.setColor(colLight);
		paint.setStrokeWidth(2);
		canvas.drawLine(0, drawY(ptsLo+(ptsHi-ptsLo)/2), getWidth(), drawY(ptsLo+(ptsHi-ptsLo)/2), paint);
		canvas.drawLine(getWidth()/2, 0, getWidth()/2, getHeight(), paint);
		paint.setColor(Color.LTGRAY);
		paint.setStrokeWidth(1);
		for(int i=0;i<SMILEYID.length;i++) {
			// Only multiples of 10 strictly inside the range get a line and a smiley. Example:
			// range 12 to 47 draws rows for 20, 30 and 40.
			if (i*10>ptsLo && i*10<ptsHi) {
				canvas.drawLine(0,drawY(i*10), getWidth(), drawY(i*10), paint);
				Bitmap bmp = BitmapFactory.decodeResource(getResources(), SMILEYID[i]);
				canvas.drawBitmap(bmp, (getWidth()-bmp.getHeight())/2, drawY(i*10)-bmp.getHeight()/2, paint);
			}
		}
		paint.setTextSize(Math.max(12, getHeight()/45));
		charSize = paint.getTextSize();
		for (int i=0;i<data.size();i++) { //each activity
			paint.setTextAlign(Paint.Align.CENTER);
			// Counts in the lower third of the range are left-aligned and those in the upper third
			// right-aligned, so edge labels extend inward. Example: range 0 to 9 left-aligns
			// counts below 3 and right-aligns those above 6.
			if (data.counts.get(i)<cntLo+(cntHi-cntLo)/3) paint.setTextAlign(Paint.Align.LEFT);
			if (data.counts.get(i)>cntLo+2*(cntHi-cntLo)/3) paint.setTextAlign(Paint.Align.RIGHT);
			// Hit boxes are built only while fewer exist than items, so only the first draw after
			// setValue adds them. Each box is the text bounds placed at the item's point and
			// shifted by the label's alignment, where the label is drawn.
			if (data.size()>rects.size()) {
				Rect r = new Rect(); 
				paint.getTextBounds(data.items.get(i), 0, data.items.get(i).length(), r);
				r.offset((int)drawX(data.counts.get(i)),(int)drawY(data.points.get(i)));
				if (paint.getTextAlign()==Paint.Align.CENTER) r.offset(-r.width()/2, 0);
				if (paint.getTextAlign()==Paint.Align.RIGHT) r.offset(-r.width(), 0);
				rects.add(r);
			}

			paint.setColor(Color.LTGRAY);
			// A stddev of 5 or more stays light gray, 3 up to 5 is dark gray, and below 3 is
			// black.
			if (data.stddev.get(i)<5) paint.setColor(Color.DKGRAY);
			if (data.stddev.get(i)<3) paint.setColor(Color.BLACK);
			canvas.drawText(data.items.get(i), drawX(data.counts.get(i)), drawY(data.points.get(i)), paint);
		}
		super.onDraw(canvas);
	}
	
	/**
	 * Maps cntLo to frame and cntHi to width minus frame. Example: width 400, frame 20, range 2 to
	 * 10 and value 6 give 20+4*360/8, which is 200.
	 */
	private float drawX(double value) {
		return frame+(float)((value-cntLo)*(getWidth()-2*frame)/(cntHi-cntLo));
	}

	/**
	 * Inverted so that ptsLo lands at the bottom margin and ptsHi at the top.
	 */
	private float drawY(double value) {
		return getHeight()-frame-(float)((value-ptsLo)*(getHeight()-2*frame)/(ptsHi-ptsLo));
	}

}
