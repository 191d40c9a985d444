package com.cyvevex.digipass.mobile.android.views.helpers;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.digipass.mobile.android.sdk.CountdownTimer;
import com.cyvevex.digipass.mobile.android.views.widgets.BackgroundDrawable;
import com.cyvevex.digipass.mobile.android.views.widgets.ViewFactory;
import com.cyvevex.dp4mobile.common.config.model.base.ActivationColor;
import com.cyvevex.dp4mobile.common.config.model.base.LocalizedText;
import com.cyvevex.dp4mobile.common.core.dialogs.items.QualifiedItem;
import com.cyvevex.dp4mobile.common.exception.CodedException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Builds the parts of a screen that are not inflated: the body under the header, the countdown
 * bar, images read from the assets' "images/" folder, and dp to pixel conversion.
 */
public class LayoutBuilder {

    /**
     * Side of the square header icon in dp; the header is 48dp high.
     */
    private static final int ICON_SIZE_DP = 36;

    /**
     * dp to pixels with the current activity's density (the system's before the first activity).
     */
    public static int dpToPixels(int dp) {
        Activity activity = DPMobileApplication.getCurrentActivity();
        Resources resources = activity != null ? activity.getResources() : Resources.getSystem();
        return Math.round(dp * resources.getDisplayMetrics().density);
    }

    /**
     * Image from the assets' "images/" folder. No name gives a transparent 1x1 image, so callers
     * can size and draw it like any other.
     */
    public static BitmapDrawable loadDrawable(String assetName) throws CodedException {
        Activity activity = DPMobileApplication.getCurrentActivity();
        Resources resources = activity != null ? activity.getResources() : Resources.getSystem();
        if (assetName == null || assetName.length() == 0) {
            return new BitmapDrawable(resources, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        }
        InputStream inputStream = null;
        try {
            inputStream = DPMobileApplication.getAssetManager().open("images/" + assetName);
            BitmapDrawable drawable = new BitmapDrawable(resources, inputStream);
            if (drawable.getBitmap() == null) {
                throw new IOException("Not an image: " + assetName);
            }
            return drawable;
        } catch (IOException e) {
            throw new CodedException("Unable to load image " + assetName, e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Side in pixels of the square header icon.
     */
    public static int computeIconSize(DisplayMetrics metrics) {
        return Math.round(ICON_SIZE_DP * metrics.density);
    }

    /**
     * The screen colour goes behind the view: on its parent, since the caller gives the view its
     * own background image next; on the view itself when it has no parent.
     */
    public static void applyBackgroundColor(ActivationColor color, View view) {
        ViewParent parent = view.getParent();
        View target = parent instanceof View ? (View) parent : view;
        target.setBackgroundColor(rgb(color));
    }

    /**
     * Adds the screen body under the header and returns the vertical layout that items and
     * buttons go into. The body fills the rest of the root, in the screen colour, with the
     * background image (if any) scaled by scaleMode ("wallpaper", "logo" or "stretch"). When the
     * views are distributed over the body's height (see BackgroundDrawable) the layout fills the
     * body; otherwise it scrolls. The result message screen (40) centres its content vertically
     * too.
     */
    public static LinearLayout buildContentLayout(LinearLayout root, String backgroundImage,
            ActivationColor backgroundColor, String scaleMode, boolean distribute, boolean centred)
            throws CodedException {
        FrameLayout body = new FrameLayout(root.getContext());
        body.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        if (backgroundColor != null) {
            root.setBackgroundColor(rgb(backgroundColor));
        }
        if (backgroundImage != null && backgroundImage.length() > 0) {
            body.setBackground(new BackgroundDrawable(body, loadDrawable(backgroundImage), scaleMode));
        }

        LinearLayout content = new LinearLayout(root.getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(centred ? Gravity.CENTER : Gravity.CENTER_HORIZONTAL);
        FrameLayout.LayoutParams fill = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        if (distribute) {
            body.addView(content, fill);
        } else {
            ScrollView scroll = new ScrollView(root.getContext());
            scroll.setFillViewport(true);
            scroll.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            body.addView(scroll, fill);
        }
        root.addView(body);
        return content;
    }

    /**
     * Puts the countdown's label and bar into the content. The bar counts milliseconds from the
     * timer's remaining time, in the item's colour.
     */
    public static void styleProgressBar(ProgressBar bar, QualifiedItem item, LinearLayout content, int totalMs,
            boolean collectable, ArrayList<View> collectedViews) {
        LinearLayout container = new LinearLayout(content.getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        LocalizedText label = item.getReference();
        if (label != null) {
            TextView labelView = ViewFactory.createTextView(content.getContext(), label.getText(), label.getStyle(), null);
            container.addView(labelView);
        }
        bar.setMax(totalMs);
        bar.setProgress((int) CountdownTimer.getInstance().getRemainingTime());
        if (item.getColor() != null) {
            bar.setProgressTintList(ColorStateList.valueOf(rgb(item.getColor())));
        }
        container.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        content.addView(container);
        if (collectable) {
            collectedViews.add(container);
        }
    }

    private static int rgb(ActivationColor color) {
        return Color.rgb(color.getRed(), color.getGreen(), color.getBlue());
    }
}
