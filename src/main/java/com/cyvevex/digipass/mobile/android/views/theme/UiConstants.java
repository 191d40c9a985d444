/*
 * Holds shared layout constants (padding sets, LinearLayout parameters and colors) that classes
 * reach by implementing the interface, as ErrorReporter, DateTimePicker and RoundedTableLayout do.
 * Interface fields are implicitly public static final, so each Padding and LayoutParams here is a
 * single instance shared by every user. Both types are mutable, so a caller that needs different
 * values should copy first, as ListItemView does with Padding.copy before tripling the vertical
 * padding.
 */
package com.cyvevex.digipass.mobile.android.views.theme;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cyvevex.digipass.mobile.android.views.widgets.Padding;

/**
 * View constants.
 * 
 */
public interface UiConstants {

	/**
	 * Arguments are left, top, right, bottom. Padding.applyPadding and
	 * RoundedTableLayout.applyPadding pass them unchanged to View.setPadding, which takes pixels.
	 */
	Padding paddingSmall = new Padding(5, 5, 5, 5);
	Padding paddingMedium = new Padding(15, 8, 15, 8);
	Padding paddingCompact = new Padding(6, 3, 6, 3);
	Padding paddingTight = new Padding(8, 6, 8, 6);
	Padding paddingLarge = new Padding(14, 12, 14, 12);
	Padding paddingDialog = new Padding(14, 12, 14, 12);
	Padding paddingXLarge = new Padding(18, 16, 18, 16);
	Padding paddingXXLarge = new Padding(22, 20, 22, 20);
	Padding paddingHuge = new Padding(26, 24, 26, 24);
	Padding paddingMinimal = new Padding(2, 2, 2, 2);
	Padding paddingMinimalAlt = new Padding(2, 2, 2, 2);
	Padding paddingTiny = new Padding(3, 3, 3, 3);
	Padding paddingTinyAlt = new Padding(3, 3, 3, 3);
	Padding paddingSmallMid = new Padding(4, 4, 4, 4);
	Padding paddingBorder5 = new Padding(5, 5, 5, 5);
	Padding padding6Uniform = new Padding(6, 6, 6, 6);
	/**
	 * These set only left and right, with the right side twice the left.
	 */
	Padding paddingStartEnd2x4 = new Padding(2, 0, 4, 0);
	Padding paddingStartEnd3x6 = new Padding(3, 0, 6, 0);
	Padding paddingStartEnd4x8 = new Padding(4, 0, 8, 0);
	Padding paddingStartEnd4x8Alt = new Padding(4, 0, 8, 0);
	Padding paddingStartEnd5x10 = new Padding(5, 0, 10, 0);
	Padding paddingStartEnd6x12 = new Padding(6, 0, 12, 0);
	Padding paddingStartEnd7x14 = new Padding(7, 0, 14, 0);
	Padding paddingNone = new Padding(0, 0, 0, 0);
	/**
	 * These set only top and bottom, leaving left and right at zero.
	 */
	Padding paddingTopBottom15x25 = new Padding(0, 15, 0, 25);
	Padding paddingTopBottom40x50 = new Padding(0, 40, 0, 50);
	Padding paddingTopBottom65x80 = new Padding(0, 65, 0, 80);
	Padding paddingTopBottom80x100 = new Padding(0, 80, 0, 100);
	Padding paddingTopBottom95x120 = new Padding(0, 95, 0, 120);
	Padding paddingTopBottom110x140 = new Padding(0, 110, 0, 140);
	Padding paddingNoneAlt = new Padding(0, 0, 0, 0);
	/**
	 * Bottom-only padding in steps of 10, from 20 to 70.
	 */
	Padding paddingBottom20 = new Padding(0, 0, 0, 20);
	Padding paddingBottom30 = new Padding(0, 0, 0, 30);
	Padding paddingBottom40 = new Padding(0, 0, 0, 40);
	Padding paddingBottom50 = new Padding(0, 0, 0, 50);
	Padding paddingBottom60 = new Padding(0, 0, 0, 60);
	Padding paddingBottom70 = new Padding(0, 0, 0, 70);
	Padding paddingCompact4x2 = new Padding(4, 2, 4, 2);

	/**
	 * Full parent width, with the height fitted to the content.
	 */
	LinearLayout.LayoutParams wrapWidthParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

	LinearLayout.LayoutParams matchParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT);

	/**
	 * The third argument is a LinearLayout weight of 1, so views using it share any leftover space
	 * along the parent's orientation in proportion to their weights.
	 */
	LinearLayout.LayoutParams weightedParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

	int grayColor = Color.rgb(170, 170, 170);
	/**
	 * Alpha 0 makes this fully transparent; RoundedTableLayout uses it for the background when the
	 * view is neither pressed nor focused.
	 */
	int transparentColor = Color.argb(0, 0, 0, 0);
	/**
	 * Alpha 50 of 255 gives about 20 percent opacity.
	 */
	int translucentBlue = Color.argb(50, 0, 85, 150);
}
