/*
 * Draws a wrapped drawable fitted to the current size of an anchor view in one of three modes,
 * then uses that height to space out a list of overlay views. Each draw reads the anchor's width
 * and height, sets the inner drawable's bounds and draws it, stores the height in availableHeight
 * and gives every overlay view new LinearLayout margins. The overlay list and availableHeight are
 * static, so all instances share them, and setOverlayViews must be called before a draw for the
 * spacing to apply.
 */
package com.cyvevex.digipass.mobile.android.views.widgets;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class BackgroundDrawable extends Drawable {
	// Variables;
	private final String scaleMode;
	private final View anchorView;
	private Drawable drawable;
	/**
	 * Replaced wholesale by setOverlayViews; the list passed in is kept by reference.
	 */
	private static ArrayList<View> overlayViews = new ArrayList<View>();
	public static int availableHeight;

	// Constructor
	public BackgroundDrawable(View anchorView, Drawable drawable, String scaleMode) {
		this.anchorView = anchorView;
		this.drawable = drawable;
		this.scaleMode = scaleMode;
	}

	@Override
	public void draw(Canvas canvas) {

		// Get width and height of anchor view
		int width = anchorView.getWidth();
		int height = anchorView.getHeight();
		int x1 = 0;
		int y1 = 0;
		int x2 = 0;
		int y2 = 0;

		// Calculate scaling of background drawable...
		int iWidth = drawable.getIntrinsicWidth();
		int iHeight = drawable.getIntrinsicHeight();

		float wScale = (float) width / iWidth;
		float hScale = (float) height / iHeight;
		float viewRatio = (float) width / height;
		float imageRatio = (float) iWidth / iHeight;

		// Paint...
		// Cover
		if ("wallpaper".equals(scaleMode)) {
			float finalScale = 1;
			// Calculate which way to scale
			if (imageRatio > viewRatio) {
				// Wallpaper covers the view: an image wider than the view scales to the view
				// height and is cropped at the sides. Example: a 100x200 view and a 200x200 image
				// give scale 1 and overflow 50, so the bounds run x -50 to 150 and y 0 to 200.
				finalScale = hScale;
			} else {
				finalScale = wScale;
			}
			// The compound assignment truncates the scaled size to an int.
			iWidth *= finalScale;
			iHeight *= finalScale;
			// Center drawable...
			if (imageRatio > viewRatio) {
				int overflow = (iWidth - width) / 2;
				x1 = -overflow;
				x2 = width + overflow;
				y2 = iHeight;
			} else {
				int overflow = (iHeight - height) / 2;
				y1 = -overflow;
				y2 = overflow + height;
				x2 = iWidth;
			}
		}
		// Center
		else if ("logo".equals(scaleMode)) {
			float finalScale = 1;
			// Calculate which way to scale
			if (imageRatio > viewRatio) {
				// Logo fits the image inside the view: the same 100x200 view and 200x200 image
				// scale by width to 100x100 and are centred at y 50 to 150.
				finalScale = wScale;
			} else {
				finalScale = hScale;
			}
			iWidth *= finalScale;
			iHeight *= finalScale;
			// Center drawable...
			if (imageRatio > viewRatio) {
				y1 = (height - iHeight) / 2;
				y2 = height - y1;
				x1 = 0;
				x2 = width;

			} else {
				x1 = (width - iWidth) / 2;
				x2 = x1 + iWidth;
				y1 = 0;
				y2 = height;
			}
		}
		// Scale-Fill
		else if ("stretch".equals(scaleMode)) {
			// Stretch ignores the aspect ratio. Any other scaleMode leaves all four bounds at
			// zero.
			x1 = 0;
			y1 = 0;
			x2 = width;
			y2 = height;
		}
		// Set bound for drawable...
		drawable.setBounds(x1, y1, x2, y2);
		// Draw
		drawable.draw(canvas);
		availableHeight = height;
		int viewCount = overlayViews.size();
		for (int i = 0; i < viewCount; i++) {
			View currentView = overlayViews.get(i);
			// Example: a height of 600 and three overlays 100 high give 600/3 - 100 = 100, halved
			// to 50. The first overlay gets 50 below, the last gets 50 above and any middle ones
			// get 50 on both sides. A single overlay gets only a bottom margin.
			int margin = computeOverlayMargin(currentView, viewCount);
			margin = margin / 2;
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			if (i == 0) {
				layoutParams.setMargins(0, 0, 0, margin);
			} else if (i == viewCount - 1) {
				layoutParams.setMargins(0, margin, 0, 0);
			} else {
				layoutParams.setMargins(0, margin, 0, margin);
			}
			currentView.setLayoutParams(layoutParams);
		}

	}

	/**
	 * Returns the space left in an even share of availableHeight after the view's own height. The
	 * result is negative when the view is taller than its share.
	 */
	public int computeOverlayMargin(View currentView, int viewCount) {
		int overlayHeight = currentView.getHeight();
		return (availableHeight / viewCount) - overlayHeight;
	}

	public static void setOverlayViews(ArrayList<View> viewsList) {
		overlayViews = viewsList;
	}

	@Override
	public int getOpacity() {
		return drawable.getOpacity();
	}

	@Override
	public void setAlpha(int alpha) {
		drawable.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		drawable.setColorFilter(cf);
	}
}
