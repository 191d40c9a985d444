/*
 * Builds one selectable list entry as a rounded table with a single row: an optional square icon
 * from the assets on the left and a stretching column with a title and optional subtitle on the
 * right. The constructor sets padding, a state-based background and margins, then builds the row.
 * computeImageSize must run before the icon bitmap is scaled, because it fills imageSize. The
 * command id is kept for CommandIdentifiable and passed with the row to ViewAlignment.tagRow.
 */
package com.cyvevex.digipass.mobile.android.views.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cyvevex.digipass.mobile.android.views.helpers.LayoutBuilder;
import com.cyvevex.digipass.mobile.android.views.helpers.ViewAlignment;
import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.dp4mobile.common.config.model.base.ActivationColor;
import com.cyvevex.dp4mobile.common.config.model.base.TextStyle;
import com.cyvevex.dp4mobile.common.config.model.base.ColorScheme;

import java.io.IOException;
import java.io.InputStream;

/**
 * Extended rounded table layout with selectable response.
 * 
 * 
 */
public class ListItemView extends RoundedTableLayout implements CommandIdentifiable {

	/**
	 * This value is in dp and is converted with LayoutBuilder.dpToPixels before it is subtracted from
	 * the row height.
	 */
	private static int defaultSpacingDp = 8;

	private int commandId;

	private int imageSize;

	private int rowHeight;

	@SuppressLint("NewApi")
	public ListItemView(Context context, int commandId, String image, String title, TextStyle textStyle,
			Padding spacing, Padding padding, Padding contentPadding, AssetManager assets, String subtitle,
			TextStyle subtitleStyle, ColorScheme colorScheme, ActivationColor activationColor,
			DisplayMetrics displayMetrics) {
		// Corner radius 4 for the rounded outline, which is stroked in the activation color.
		super(context, 4, activationColor);

		// Remember our command
		this.commandId = commandId;

		// Style
		setGravity(Gravity.CENTER_VERTICAL);
		// Without an image, the vertical padding is tripled
		if (StringUtils.isEmpty(image)) {
			Padding spacePadding;
			try {
				// The copy leaves the caller's Padding, possibly a shared UiConstants instance,
				// unchanged; for example, a top and bottom of 8 become 24 here. If copying fails,
				// the original is used without tripling.
				spacePadding = padding.copy();
				spacePadding.setTop(3 * spacePadding.getTop());
				spacePadding.setBottom(3 * spacePadding.getBottom());
			} catch (CloneNotSupportedException e) {
				spacePadding = padding;
			}
			setPaddingWithSpacing(spacePadding);
		} else
			setPaddingWithSpacing(padding);

		// View.setBackground exists only from Jelly Bean; older versions use
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			setBackgroundDrawable(buildButtonBackground(colorScheme));
		} else {
			setBackground(buildButtonBackground(colorScheme));
		}
		setFocusable(true);
		setClickable(true);
		setSelected(true);
		setFocusableInTouchMode(false);

		// Margins
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(spacing.getLeft(), spacing.getTop(), spacing.getRight(), spacing.getBottom());
		setLayoutParams(params);

		// Table row
		TableRow row = new TableRow(context);
		row.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		row.setLayoutParams(rowParams);

		// Setup columns
		setColumnStretchable(0, false);
		setColumnStretchable(1, true);

		// Content
		ImageView imageView = null;
		LinearLayout imageContainer = null;
		if (!StringUtils.isEmpty(image)) {
			imageContainer = new LinearLayout(context);
			imageView = new ImageView(context);
			InputStream inputStream;
			try {
				// Icons are read from the images folder of the assets. An IOException skips the
				// bitmap, but the empty container is still added to the row below.
				inputStream = assets.open("images/" + image);
				BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), inputStream);
				inputStream.close();
				computeImageSize(displayMetrics);
				// Scaled with filtering to a square imageSize pixels on each side.
				imageView.setImageBitmap(Bitmap.createScaledBitmap(bitmapDrawable.getBitmap(), imageSize, imageSize, true));
				imageView.setAdjustViewBounds(true);
				imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				imageContainer.addView(imageView);
				applyPadding(imageContainer, contentPadding);
			} catch (IOException e) {
			}
		}
		TextView labelView = null;
		LinearLayout textContainer = new LinearLayout(context);
		textContainer.setOrientation(LinearLayout.VERTICAL);
		// Without a textStyle no title view is made. The subtitle is added whenever its text is
		// non-null.
		if (textStyle != null)
			labelView = ViewFactory.createTextView(context, title, textStyle, null);

		LayoutParams labelParams = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		if (labelView != null) {
			labelView.setLayoutParams(labelParams);
			textContainer.addView(labelView);
		}

		TextView subtitleView = null;
		if (subtitle != null) {
			subtitleView = ViewFactory.createTextView(context, subtitle, subtitleStyle, null);
		}

		// Left panel
		if (imageContainer != null) {
			row.addView(imageContainer);
		}

		// Right panel
		if (subtitleView != null) {
			textContainer.addView(subtitleView);
		}

		// Weight 1 lets the text column take the row's leftover width.
		TableRow.LayoutParams textParams = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
		ViewAlignment.tagRow(row, commandId);
		row.addView(textContainer, textParams);
		addView(row);
	}

	/**
	 * Derives the icon size from the screen height: the height less 35 dp is split into rows, 8 dp
	 * of spacing is taken off each row, and the result is clamped to 30..96. Example, assuming
	 * dpToPixels returns its input: landscape height 200 gives (200-35)/4 - 8 = 33, and height 150
	 * gives 20, which is raised to 30. Only the minimum clamp copies the value back into
	 * rowHeight; a result above 96 leaves rowHeight larger than imageSize.
	 */
	public void computeImageSize(DisplayMetrics displayMetrics) {
		// Vertical icon distribution: 4 rows in landscape, 6 in portrait
		boolean clampedToMinimum = false;
		rowHeight = 0;
		int screenHeight = displayMetrics.heightPixels;
		int horizontalDeviceHeight = LayoutBuilder.dpToPixels(35);
		int rowsPerScreen = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 4
				: 6;
		rowHeight = (screenHeight - horizontalDeviceHeight) / rowsPerScreen
				- LayoutBuilder.dpToPixels(defaultSpacingDp);
		// Compute image size
		imageSize = rowHeight;
		if (imageSize < 30) {
			imageSize = 30;
			clampedToMinimum = true;
		} else if (imageSize > 96)
			imageSize = 96;
		if (clampedToMinimum) {
			rowHeight = imageSize;
		}
	}

	@Override
	public int getCommandId() {
		return commandId;
	}

}
