/*
 * Shows a content view in a full-screen dialog, inside a bubble whose pointer is aimed at a screen
 * point. Each setter only stores a value or adds a view and returns this, so calls can be chained.
 * Nothing is laid out until show(), so settings must be made before it. show() places the pointer
 * and the bubble, measures and positions the bubble within the margins, opens the dialog and
 * starts the show animators together. dismiss() plays the dismiss animators and closes the dialog
 * in their end listener; a touch outside the bubble reaches dismiss() through OutsideTouched.
 */
package de.elravex.myd;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Tip bubble: shows a content view in a bubble whose pointer sits at a location on the screen.
 * Gravity 1 puts the bubble below the location, any other value above it. Animation directions:
 * 0 moves along x, any other value along y.
 */
public class ActEasyDialog {
	/**
	 * Owns the whole inflated layout: outside is its root view, and bubble, triangle and content
	 * are found inside it.
	 */
	private final Dialog dialog;
	private final View outside;
	private final LinearLayout bubble;
	private final View triangle;
	private final LinearLayout content;

	/**
	 * Screen x and y the pointer aims at, read as location[0] and location[1] by show(), so the
	 * array needs at least two elements.
	 */
	private int[] location = { 0, 0 };
	private int gravity = 0;
	private boolean touchOutsideDismiss = false;
	private boolean matchParent = false;
	private int marginLeft = 0, marginRight = 0;
	/**
	 * Each animator stays null until its setter runs; play() skips nulls, so an unset animation is
	 * simply not run.
	 */
	private Animator showAnimation = null, showAlpha = null;
	private Animator dismissAnimation = null, dismissAlpha = null;

	public ActEasyDialog(Context context) {
		// The translucent, title-less theme lets the root fill the screen, so the colour from
		// setOutsideColor shows around the bubble.
		dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
		outside = LayoutInflater.from(context).inflate(R.layout.lay_easydialog, null);
		bubble = (LinearLayout) outside.findViewById(R.id.rlParentForAnimate);
		triangle = outside.findViewById(R.id.ivTriangle);
		content = (LinearLayout) outside.findViewById(R.id.llContent);
		// The pointer view is turned 45 degrees.
		triangle.setRotation(45);
		// The listener sits on the root, so touches that no child consumes land there and are
		// checked against the bubble's bounds.
		outside.setOnTouchListener(new OutsideTouched());
		dialog.setContentView(outside);
	}

	public ActEasyDialog setLayout(View view) {
		// Adds rather than replaces, so a second call puts a second view below the first.
		content.addView(view);
		return this;
	}

	public ActEasyDialog setBackgroundColor(int color) {
		content.setBackgroundColor(color);
		// Content and pointer get the same colour, so the pointer joins the bubble visually.
		triangle.setBackgroundColor(color);
		return this;
	}

	public ActEasyDialog setOutsideColor(int color) {
		outside.setBackgroundColor(color);
		return this;
	}

	/**
	 * Stores the caller's array itself, so a change to it before show() moves the bubble.
	 */
	public ActEasyDialog setLocation(int[] location) {
		this.location = location;
		return this;
	}

	public ActEasyDialog setGravity(int gravity) {
		this.gravity = gravity;
		return this;
	}

	public ActEasyDialog setMatchParent(boolean matchParent) {
		this.matchParent = matchParent;
		return this;
	}

	public ActEasyDialog setMarginLeftAndRight(int left, int right) {
		marginLeft = left;
		marginRight = right;
		return this;
	}

	public ActEasyDialog setTouchOutsideDismiss(boolean dismiss) {
		touchOutsideDismiss = dismiss;
		return this;
	}

	/**
	 * Direction 0 animates translationX, any other value translationY; values are the animator's
	 * keyframes.
	 */
	public ActEasyDialog setAnimationTranslationShow(int direction, int duration, float[] values) {
		showAnimation = translation(direction, duration, values);
		return this;
	}

	public ActEasyDialog setAnimationAlphaShow(int duration, float... values) {
		showAlpha = ObjectAnimator.ofFloat(bubble, "alpha", values).setDuration(duration);
		return this;
	}

	public ActEasyDialog setAnimationTranslationDismiss(int direction, int duration, float[] values) {
		dismissAnimation = translation(direction, duration, values);
		return this;
	}

	public ActEasyDialog setAnimationAlphaDismiss(int duration, float... values) {
		dismissAlpha = ObjectAnimator.ofFloat(bubble, "alpha", values).setDuration(duration);
		return this;
	}

	/**
	 * Show and dismiss translations are both built here and both act on bubble, the view that is
	 * moved.
	 */
	private Animator translation(int direction, int duration, float[] values) {
		return ObjectAnimator.ofFloat(bubble, (direction == 0) ? "translationX" : "translationY", values)
				.setDuration(duration);
	}

	/**
	 * Places the bubble with its pointer at the location, inside the margins, and shows it.
	 */
	public void show() {
		int screenWidth = outside.getResources().getDisplayMetrics().widthPixels;
		// Re-adding makes the pointer the last child of bubble, so it is drawn under the content;
		// repeated calls keep it last.
		if (gravity != 1) { // bubble above the location: pointer below the content
			bubble.removeView(triangle);
			bubble.addView(triangle);
		}
		// Room between the margins, e.g. a 1080 px screen with margins 40 and 40 leaves 1000.
		int maxWidth = screenWidth - marginLeft - marginRight;
		// Matching the parent forces exactly maxWidth; otherwise the content may be narrower.
		// Height is unspecified so the measured height is the natural one, which placing the
		// bubble above the point needs.
		bubble.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, matchParent ? View.MeasureSpec.EXACTLY
				: View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int width = bubble.getMeasuredWidth();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				matchParent ? maxWidth : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Centres the bubble on x, then clamps it: screen 1080, margins 20/20, width 400, x 1000
		// gives 800, capped at 1080-20-400=660; x 50 gives -150, raised to 20. When width exceeds
		// maxWidth the left margin wins.
		params.leftMargin = Math.max(marginLeft, Math.min(location[0] - width / 2, screenWidth - marginRight - width));
		// Gravity 1 sets the bubble's top at the point; otherwise its bottom edge lands on the
		// point.
		params.topMargin = (gravity == 1) ? location[1] : location[1] - bubble.getMeasuredHeight();
		bubble.setLayoutParams(params);
		LinearLayout.LayoutParams pointer = (LinearLayout.LayoutParams) triangle.getLayoutParams();
		// Pointer offset inside the bubble, from the width set in its layout params: x 1000,
		// bubble left 660, pointer width 30 gives 325; a negative result becomes 0.
		pointer.leftMargin = Math.max(0, location[0] - params.leftMargin - pointer.width / 2);
		triangle.setLayoutParams(pointer);
		// The dialog is shown before the animators start, so they run on views that are on screen.
		dialog.show();
		play(null, showAnimation, showAlpha);
	}

	public void dismiss() {
		// The dialog is closed only in the end listener, after the dismiss animators finish.
		play(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				dialog.dismiss();
			}
		}, dismissAnimation, dismissAlpha);
	}

	/**
	 * Collects the non-null animators, plays them all at once and attaches whenDone when one is
	 * given.
	 */
	private void play(AnimatorListenerAdapter whenDone, Animator... animations) {
		List<Animator> together = new ArrayList<Animator>();
		for (Animator a : animations) if (a != null) together.add(a);
		AnimatorSet set = new AnimatorSet();
		set.playTogether(together);
		if (whenDone != null) set.addListener(whenDone);
		set.start();
	}

	private class OutsideTouched implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only a down event counts, and only when outside-dismiss is on. The bubble's hit rect
			// is in its parent's coordinates, while the touch is in the root's coordinates.
			if (touchOutsideDismiss && event.getAction() == MotionEvent.ACTION_DOWN) {
				android.graphics.Rect bounds = new android.graphics.Rect();
				bubble.getHitRect(bounds);
				if (!bounds.contains((int) event.getX(), (int) event.getY())) dismiss();
			}
			// Returns true for every touch, so the root consumes all touches, inside the bubble or
			// not.
			return true;
		}
	}
}
