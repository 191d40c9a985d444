/*
 * Table layout that paints a rounded outline behind its children and builds a state-dependent
 * background for subclasses such as ListItemView. Each dispatchDraw draws an invisible fill and
 * then a stroke in the activation color over the measured bounds, then draws the children. Any
 * exception there is shown through ErrorReporter.showErrorDialog instead of propagating.
 */
package com.cyvevex.digipass.mobile.android.views.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.TableLayout;

import com.cyvevex.digipass.mobile.android.core.ErrorReporter;
import com.cyvevex.digipass.mobile.android.views.theme.UiConstants;
import com.cyvevex.dp4mobile.common.config.model.base.ActivationColor;
import com.cyvevex.dp4mobile.common.config.model.base.ColorScheme;

/**
 * Extended rounded table layout.
 * 
 * 
 */
public class RoundedTableLayout extends TableLayout implements UiConstants {

	private Paint strokePaint;
	private Paint fillPaint;
	private final int cornerRadius;

	public RoundedTableLayout(Context context, int cornerRadius, ActivationColor activationColor) {
		super(context);
		this.cornerRadius = cornerRadius;
		fillPaint = new Paint();
		// Alpha 0 means the fill draws nothing visible.
		fillPaint.setAlpha(0);
		fillPaint.setAntiAlias(true);
		strokePaint = new Paint();
		strokePaint.setColor(Color.rgb(activationColor.getRed(), activationColor.getGreen(), activationColor
				.getBlue()));
		strokePaint.setAlpha(255);
		strokePaint.setAntiAlias(true);
		// Stroke style with the default stroke width of 0 draws a hairline outline.
		strokePaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {

		try {
			RectF rect = new RectF();
			// Uses the measured size, so the outline follows the size from the last measure pass.
			rect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
			canvas.drawRoundRect(rect, cornerRadius, cornerRadius, fillPaint);
			canvas.drawRoundRect(rect, cornerRadius, cornerRadius, strokePaint);
			super.dispatchDraw(canvas);
		} catch (Exception e) {
			ErrorReporter.showErrorDialog(e);
		}
	}

	/**
	 * Build state based background.
	 * 
	 * @param colorScheme
	 *            color used for the focused and pressed states.
	 * @return state list drawable
	 */
	protected StateListDrawable buildButtonBackground(ColorScheme colorScheme) {

		int alpha = colorScheme.getAlpha();
		int blue = colorScheme.getBlue();
		int green = colorScheme.getGreen();
		int red = colorScheme.getRed();

		// Build normal background
		ColorDrawable normalBackground = new ColorDrawable(transparentColor);
		// Build selected background
		ColorDrawable selectedBackground = new ColorDrawable(Color.argb(alpha, red, green, blue));
		// Build pressed background
		ColorDrawable pressedBackground = new ColorDrawable(Color.argb(alpha, red, green, blue));

		StateListDrawable result = new StateListDrawable();
		// States are matched in order and the first fit wins. A negative id requires that state to
		// be absent, so a view both focused and pressed falls through to the pressed entry. The
		// empty array matches anything and must stay last.
		result.addState(new int[] { android.R.attr.state_focused, -android.R.attr.state_pressed }, selectedBackground);
		result.addState(new int[] { android.R.attr.state_pressed }, pressedBackground);
		result.addState(new int[] {}, normalBackground);
		return result;
	}

	public void setPaddingWithSpacing(Padding spacing) {
		applyPadding(this, spacing);
	}

	/**
	 * Same as Padding.applyPadding: the values go to setPadding unchanged, in pixels.
	 */
	public void applyPadding(View view, Padding spacing) {
		view.setPadding(spacing.getLeft(), spacing.getTop(), spacing.getRight(), spacing.getBottom());
	}
}
