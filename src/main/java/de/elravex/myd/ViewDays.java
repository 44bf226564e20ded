/*
 * Plots scores over whole days. Each sample is a dot joined to the previous one by a curve, over
 * bars showing each day's mean and smiley rows for the score scale. setValue stores timestamp and
 * score pairs and widens the time range to the day values Lib.dateAt gives for the first and last
 * stamps. Scores are shifted by 30 before drawY, which maps -30..+30 onto the height, so stored
 * scores span 0 to 60. onDraw saves each sample's drawn position in its Tupel for getDate(x, y),
 * and getDate(x) turns an x position back into a time.
 */
package de.elravex.myd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;

import de.elravex.trace.Lib;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ViewDays extends ViewBase implements Constants {
	private Paint paint = null;
	private List<Tupel> data = new ArrayList<ViewDays.Tupel>();
	/**
	 * frameTB is the larger of the label height and half a smiley's height. frameLR is the smiley
	 * width, which leaves room for the smiley column. timeWidth is 1.5 times the width of a
	 * two-digit label.
	 */
	private float frameTB, frameLR, dateHeight, timeWidth;
	private long dateLo, dateHi;
	private Context context;
	/**
	 * The height of the score axis, which runs from -30 to +30.
	 */
	private static final int MAXPOINTS = 60; 
	
	
	// ================================== Construction =======================================
	public ViewDays(Context ctx) {
		super(ctx); context=ctx;
	}

	public ViewDays(Context ctx, AttributeSet attrs) {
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
		paint.setTextSize(Math.max(12, getHeight()/30));
		
		Rect r=new Rect();
		String txt = "-30";
		paint.getTextBounds(txt, 0, txt.length(), r);
		frameTB = r.height();
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), SMILEYID[0]);
		frameLR = bmp.getWidth();
		frameTB = Math.max(bmp.getHeight()/2,frameTB);

		txt = "22";
		paint.getTextBounds(txt, 0, txt.length(), r);
		timeWidth = 3*r.width()/2;
		dateHeight = r.height();
		
		invalidate();
	}

	public void setValue(List<Long> timestamps, List<Integer> scores, String msg) {
		// The low bound starts at the current time, so the range never starts later than now.
		dateLo=System.currentTimeMillis(); dateHi=0;
		data.clear();
		for(int i=0;i<timestamps.size();i++) {
			// scores needs at least as many entries as timestamps. onDraw groups days by comparing
			// neighbors, so samples from one day make one bar only when they are adjacent.
			data.add(new Tupel(timestamps.get(i),scores.get(i)));
			dateLo=Math.min(dateLo, timestamps.get(i));
			dateHi=Math.max(dateHi, timestamps.get(i));
		}
		dateLo=Lib.dateAt(dateLo, 0);
		// The range ends 1 ms short of a full day after the last stamp's day value, so drawX
		// spreads whole days.
		dateHi=Lib.dateAt(dateHi, 0)+24*3600*1000-1;
		super.setValue(msg);
		invalidate();
	}
	
	/**
	 * Hit-tests a 20 by 20 square around each position saved by the last onDraw, and returns -1
	 * when nothing matches.
	 */
	public long getDate(float x, float y) {
		for(Tupel n: data) { //using symmetrical square
			if (x>=n.x-10 && x<=n.x+10 && y>=drawY(n.points-30)-10 && y<=drawY(n.points-30)+10) {
				return n.date;
			}
		}
		return -1;
	}
	
	/**
	 * Inverts drawX over the plot. Example: width 1000, frameLR 100 and a 3-day span put x 400 one
	 * day after dateLo. Any x left of the plot gives 0.
	 */
	public Long getDate(float x) {
		long d = dateHi+1-dateLo;
		float x0 = drawX(0);
		if (x<x0) return 0L;
		float x1 = drawX(dateHi+1-dateLo);
		long date = dateLo+(long)((x-x0)*d/(x1-x0));
		return date;
	}

	// ================================== Drawing =======================================
	@Override
	protected void onDraw(Canvas canvas) {
		int colDark = Color.parseColor(getResources().getString(R.color.evadark));
		int colBlue = Color.parseColor(getResources().getString(R.color.evablue));
		int sum=0, cnt=0;
		// A change of day value flushes the previous group, and an empty group draws nothing.
		long lastdate=Lib.today(0), date=lastdate;
		paint.setColor(colDark); paint.setStyle(Paint.Style.FILL);
		for(Tupel n: data) {
			lastdate=date;
			date=Lib.dateAt(n.date, 0);
			if (date != lastdate) { //next day
				if (cnt>0) {
					float t = sum/cnt;
					float x1 = drawX(lastdate-dateLo);
					float t1 = drawY(t-30);
					float x2 = drawX(lastdate+24*3600*1000-dateLo);
					// Each bar fills its day's width, from the axis bottom up to the mean score.
					canvas.drawRect(x1, t1, x2, drawY(-30), paint);
				}
				sum = n.points; cnt = 1;
				continue;
			}
			sum = sum + n.points; cnt++;
		}
		// The last day's group is still open after the loop, so it is drawn here.
		if (cnt>0) {
			float t = sum/cnt;
			canvas.drawRect(drawX(date-dateLo), drawY(t-30), drawX(date+24*3600*1000-dateLo), drawY(-30), paint); 
		}
		paint.setStrokeWidth(1);
		
		paint.setTextAlign(Paint.Align.CENTER);
		long dateForDay = dateHi-dateLo+1;
		// labelsFit is how many label widths fit in the plot width without the left frame.
		// Example: a 900 px plot and 45 px labels fit 20 labels, and a 30-day span then labels
		// every second day.
		int labelsFit = (int)(drawX(dateForDay, 0)/timeWidth);
		long hours = dateForDay/(3600*1000);
		int days = 1+(int)(hours/24/labelsFit); //days between x-axis labels
		int max = (int)(drawX(dateForDay)/hours/24/30);
		// The dot radius is derived from the plot width and is at least 6.
		max = Math.max(max, 6);
		for(long h=0;h<hours;h++) { //daily marker
			float x = drawX(h*3600*1000);
			// A separator is drawn at each hour whose time equals its own day value.
			if (Lib.dateAt(h*3600*1000+dateLo, 0) == h*3600*1000+dateLo) {
				paint.setColor(Color.DKGRAY);
				canvas.drawLine(x, drawY(-30), x, drawY(+30), paint);
			}
			Date dt=new Date(); dt.setTime(dateLo+h*3600*1000);
			// Labels show the day of the month, centered half a day to the right of their hour,
			// with the baseline on the bottom edge.
			if (h%(days*24) == 0) {
				String t = ""+dt.getDate();
				paint.setColor(Color.BLACK);
				canvas.drawText(t, x+drawX(24*3600*1000, 0)/2, getHeight(), paint);
			}
		}
		paint.setColor(Color.DKGRAY);
		canvas.drawLine(drawX(dateForDay)+1, drawY(-30), drawX(dateForDay)+1, drawY(+30), paint);
		paint.setTextAlign(Paint.Align.RIGHT);
		// Seven rows from -30 to +30 map to SMILEYID indexes 0 to 6.
		for(int i=-30;i<=+30;i+=10) {
			canvas.drawLine(drawX(0), drawY(i), drawX(dateForDay), drawY(i), paint);
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), SMILEYID[(i+30)/10]);
			canvas.drawBitmap(bmp, 0, drawY(i)-bmp.getHeight()/2, paint);
		}
		
		float x1=0, y1=0;
		paint.setColor(colBlue);
		for(Tupel n: data) {
			paint.setStyle(Paint.Style.FILL); 
			// The positions are saved here for the getDate(x, y) hit test.
			n.x = drawX(n.date-dateLo); n.y = drawY(n.points-30);
			canvas.drawCircle(n.x, drawY(n.points-30), max, paint);
			// y1 of 0 marks that there is no previous point, so the first sample draws only its
			// dot.
			if (y1==0) {x1=n.x; y1=drawY(n.points-30); continue;}
			paint.setStrokeWidth(3);
			// Points at different heights are joined by two quadratic curves that meet at the
			// midpoint. The first leaves the previous point level, and the second arrives level at
			// the current one. Equal heights get a straight line.
			if (n.y != y1) {
				float y2 = (y1+n.y)/2;
				float x2 = (x1+n.x)/2;
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(4);
				Path p = new Path();
				p.moveTo(x1,y1); 
				p.quadTo(x2, y1, x2, y2);
				canvas.drawPath(p, paint);
				p.quadTo(x2, n.y, n.x, n.y);
				canvas.drawPath(p, paint);
			} else { 
				canvas.drawLine(n.x, n.y, x1, y1, paint);
			}
			x1=n.x; y1=drawY(n.points-30);
		}
		super.onDraw(canvas);		
	}
	
	private float drawX(long value) {
		return drawX(value, 1);
	}
	private float drawX(long value, int i) {
		// With i as 0 the left frame is left out, which gives a plain width for the label spacing.
		// With i as 1 the result is a position on the plot.
		return i*frameLR+(float)(value)*(getWidth()-frameLR)/(dateHi-dateLo+1);
	}
	private float drawY(float value) {
		// Example: value -30 maps to height minus frameTB, and +30 maps to frameTB.
		return getHeight()-frameTB-(float)(value+30)*(getHeight()-2*frameTB)/MAXPOINTS;
	}
	
	/**
	 * Holds one sample and the position where it was last drawn.
	 */
	private class Tupel {
		private long date;
		private int points;
		private float x, y;
		
		public Tupel() {
			date=0; points=0;
			clearXY();
		}
		public Tupel(Tupel other) {
			date=other.date; points=other.points;
			clearXY();
		}
		public Tupel(long dt, int points) {
			date=dt; this.points=points;
			clearXY();
		}
		public void clearXY() { x=0; y=0; }
		@Override
		public int hashCode() {
			return (int)(37*date+points);
		}
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (getClass()!=o.getClass()) return false;
			return hashCode() == o.hashCode();
		}
	}
}
