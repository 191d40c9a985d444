/*
 * Builds the Android views used by configuration-driven dialog screens: command buttons, styled
 * labels, masked or numeric input fields, two-column rows, titled groups, list items, separators,
 * a splash image and an alert-dialog builder. Click and long-click handlers go to the FlowManager
 * singleton, and each text change in a created field resets its idle timer. Fonts, colours and
 * alignment come from TextStyle and ColorScheme objects, while paddings and offsets are picked by
 * switching on the screen density. Many builders take the current activity from
 * DPMobileApplication rather than the passed context, so they must run while an activity is
 * current. Some add methods also append their top view to a caller-owned list when asked.
 */
package com.cyvevex.digipass.mobile.android.views.widgets;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Build;
import android.text.ClipboardManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.OrangeMoneyToken.R;
import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.digipass.mobile.android.views.theme.UiConstants;
import com.cyvevex.digipass.mobile.android.views.helpers.LayoutBuilder;
import com.cyvevex.digipass.mobile.android.views.helpers.ViewAlignment;
import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.managers.FlowManager;
import com.cyvevex.dp4mobile.common.model.config.ConfigParser;
import com.cyvevex.dp4mobile.common.config.model.base.ActivationColor;
import com.cyvevex.dp4mobile.common.config.model.base.TextStyle;
import com.cyvevex.dp4mobile.common.config.model.base.ColorScheme;
import com.cyvevex.dp4mobile.common.config.model.base.ValueModel;
import com.cyvevex.dp4mobile.common.core.dialogs.items.DevicePair;
import com.cyvevex.dp4mobile.common.core.dialogs.items.Group;
import com.cyvevex.dp4mobile.common.core.dialogs.items.ProfileRequest;
import com.cyvevex.dp4mobile.common.core.dialogs.items.RequestOptions;
import com.cyvevex.dp4mobile.common.core.dialogs.items.SegmentPair;
import com.cyvevex.dp4mobile.common.core.dialogs.items.Template;
import com.cyvevex.dp4mobile.common.core.dialogs.items.TextBinding;
import com.cyvevex.dp4mobile.common.utils.StaticProperties;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Factory class for common view objects.
 */
public class ViewFactory implements UiConstants {

    /**
     * Corner radius, in pixels, of the PaintDrawable drawn behind each separator.
     */
    private static int cornerRadius = 4;
    /**
     * Share of the display width, in percent, given to a separator. For example, a 1080 px wide
     * display gives 1080 * 85 / 100 = 918 px.
     */
    private static int widthPercent = 85;

    /**
     * Wraps a CommandButton for a command id, tags it for alignment and applies the caller's
     * layout params. addButtonPairRow passes one params object to both buttons of a pair, so both
     * get the same weight.
     */
    public static CommandButton createButton(Context context, int commandId, String label, LayoutParams param)
    {
        final CommandButton button = new CommandButton(context, commandId);
        ViewAlignment.tagButton(button, commandId);
        button.setText(label);
        button.setLayoutParams(param);
        return button;
    }

    /**
     * Builds an input field from request options. A mode of -1 leaves the view id unset and a
     * maxLength of -1 adds no length filter. When isVerbose is set, the field takes digits only
     * and is masked only when a reply is expected and the value is not cacheable. Otherwise the
     * field takes free text and is masked whenever a reply is expected.
     */
    private static EditText createEditText(final Context context, final int mode, final String value,
            final String hint, final boolean isVerbose, final int maxLength, final boolean isExpectReply,
            final boolean isCompleted, final boolean isCacheable)
    {
        // The anonymous subclass resets the flow idle timer on every text change, typing and
        // setText alike, so entering input counts as activity.
        final EditText editText = new EditText(context)
        {
            @Override
            protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
            	FlowManager.resetIdleTimer();
            	super.onTextChanged(text, start, lengthBefore, lengthAfter);
            }

        };
        // Stops the keyboard from opening its full-screen extract editor in landscape, so the
        // field itself stays visible while typing.
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        editText.setHorizontallyScrolling(false);
        ViewAlignment.tagInput(editText, mode);

        if (mode != -1) {
            editText.setId(mode);
        }

        if (isVerbose) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            if (isExpectReply && !isCacheable) {
                editText.setTransformationMethod(new PasswordTransformationMethod());
            }
            // DigitsKeyListener(false, false) accepts digits 0-9 only, with no sign and no decimal
            // point. The digit-only input is enforced here by the key listener.
            editText.setKeyListener(new DigitsKeyListener(false, false));
        } else {
            if (isExpectReply) {
                editText.setTransformationMethod(new PasswordTransformationMethod());
            }
            // The visible-password variation together with NO_SUGGESTIONS keeps the keyboard from
            // offering suggestions or autocorrecting typed values. Masking still comes only from
            // the transformation set just above.
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                    | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }

        // setSingleLine drops the transformation, so a password mask set above is put back.
        final boolean masked = editText.getTransformationMethod() instanceof PasswordTransformationMethod;
        editText.setSingleLine(false);
        if (masked) {
            editText.setTransformationMethod(new PasswordTransformationMethod());
        }

        // Focus switches the field between single-line while editing and multi-line when idle.
        // Because setSingleLine drops the transformation, the mask is put back at the end of the
        // handler whenever a reply is expected.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {

            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // The input method service is looked up on each focus change through the captured
                // context, so that context must still be able to hand out system services.
                final InputMethodManager imm = (InputMethodManager) context
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (hasFocus)
                {
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    editText.setSingleLine(true);
                } else
                {
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    // A field losing focus goes back to multi-line only when it is empty. A filled
                    // field stays single-line, so the END ellipsize set below can shorten its
                    // text.
                    if (editText.getText().length() == 0) {
                        editText.setSingleLine(false);
                    }
                }
                if (isExpectReply)
                {
                    editText.setTransformationMethod(new PasswordTransformationMethod());
                }
            }
        });
        editText.setEllipsize(TextUtils.TruncateAt.END);

        if (hint != null) {
            editText.setHint(hint);
        }
        // LengthFilter truncates rather than rejects. With maxLength 8, pasting ten characters
        // keeps the first eight.
        if (maxLength != -1) {
            editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength)
            });
        }

        // The initial value is set after the filters, so a value longer than maxLength is
        // truncated as well. Because of the onTextChanged override, setting it also resets the
        // idle timer.
        if (value != null) {
            editText.setText(value);
        }

        // Completed fields that show a value are read-only and cannot take focus; one with no
        // value (a password to type, on the last field of its form) stays editable.
        if (isCompleted && value != null) {
            editText.setClickable(false);
            editText.setFocusable(false);
            editText.setEnabled(false);
        }
        return editText;
    }

    /**
     * Builds a label from the binding's reference text and style. When the binding has text, a
     * long press copies the reference text to the clipboard and shows the binding's own text in a
     * toast near the top of the screen.
     */
    public static TextView createCopyableTextView(final TextBinding textBinding)
    {
        TextView text = createTextView(DPMobileApplication.getCurrentActivity(), textBinding.getReference().getText(),
                textBinding.getReference().getStyle(), null);

        if (textBinding.hasText()) {
            // The label is registered for the current activity's context menu before the
            // long-click listener is attached.
            DPMobileApplication.getCurrentActivity().registerForContextMenu(text);
            text.setOnLongClickListener(new View.OnLongClickListener()
            {
                @SuppressLint("NewApi")
                @Override
                public boolean onLongClick(View v)
                {
                    // Before Honeycomb only the text-only android.text.ClipboardManager exists.
                    // Later versions use android.content.ClipboardManager with a labelled
                    // plain-text ClipData.
                    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                    {
                        android.text.ClipboardManager clipboard = (ClipboardManager) DPMobileApplication
                                .getCurrentActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(textBinding.getReference().getText());
                    } else
                    {
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) DPMobileApplication
                                .getCurrentActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(ClipData.newPlainText("OTP", textBinding.getReference().getText()));
                    }

                    Toast toast = Toast.makeText(DPMobileApplication.getCurrentActivity(), textBinding.getText(),
                            3);

                    // Centres the toast horizontally at the top, pushed down by the
                    // density-dependent offset from getToastOffset.
                    toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, getToastOffset());
                    toast.show();
                    // Returning true marks the long press as handled.
                    return true;
                }
            });
        }

        // Tags the label with the binding's name so alignment helpers can find it later.
        ViewAlignment.tagText(text, textBinding.getName());

        return text;
    }

    /**
     * Returns a transparent horizontal row whose children are centred at the top and surrounded by
     * paddingMedium. The row is not attached to any parent.
     */
    public static LinearLayout createRowLayout(Context context)
    {
        final LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(wrapWidthParams);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setHorizontalGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        linearLayout.setBackgroundColor(Color.TRANSPARENT);

        Padding.applyPadding(linearLayout, paddingMedium);
        return linearLayout;
    }

    /**
     * Applies an UnderlineSpan over the whole text only when the style asks for it and text is
     * non-null. Null text leaves the view empty but still styled. The style is always passed on to
     * applyTextStyle, which reads it without a null check.
     */
    public static TextView createTextView(final Context context, final String text, final TextStyle style, final Padding padding)
    {
        TextView textControl = new TextView(context);
        if ((style != null) && style.isUnderlined() && text != null) {
            SpannableString aText = new SpannableString(text);
            aText.setSpan(new UnderlineSpan(), 0, aText.length(), 0);
            textControl.setText(aText);
        } else if (text != null) {
            textControl.setText(text);
        }

        applyTextStyle(textControl, style, padding);

        return textControl;
    }

    /**
     * Sets gravity, padding, typeface, colour and size from a TextStyle. Alignment 1 centres,
     * alignment 8 right-aligns with a 2 dp right inset, and 4 or any other code left-aligns.
     */
    public static void applyTextStyle(final TextView textControl, final TextStyle style, Padding padding)
    {
        // Alignment
        if (style.getAlignment() == 4)
        {
            textControl.setGravity(Gravity.LEFT);
        }
        else if (style.getAlignment() == 1)
        {
            textControl.setGravity(Gravity.CENTER);
        }
        else if (style.getAlignment() == 8) {
        	textControl.setPadding(0, 0, LayoutBuilder.dpToPixels(2), 0);
        	textControl.setGravity(Gravity.RIGHT);
        }
        else
        {
            textControl.setGravity(Gravity.LEFT);
        }

        // Padding
        if (padding != null)
        {
            // Explicit padding is applied after the alignment step. With alignment 8 and a
            // non-null padding, this padding replaces the 2 dp right inset.
            textControl.setPadding(padding.getLeft(), padding.getTop(), padding.getRight(), padding.getBottom());
        }

        if (style.isBold())
        {
            // Bold text gets two leading spaces added to whatever text the view holds at this
            // point. Because of that, applyTextStyle should run after the text has been set, as
            // createTextView does.
            textControl.setText("  " + textControl.getText());
        }

        // typeface
        if (style.isBold() && style.isItalic())
        {
            // Typeface.create builds the family in the requested style, and the same style is
            // passed again to setTypeface so Android fakes bold or italic if the family lacks that
            // variant.
            textControl.setTypeface(Typeface.create(style.getFontFamily(), Typeface.BOLD_ITALIC), Typeface.BOLD_ITALIC);

        }
        else if (style.isBold() && !style.isItalic())
        {
            textControl.setTypeface(Typeface.create(style.getFontFamily(), Typeface.BOLD), Typeface.BOLD);

        }
        else if (!style.isBold() && style.isItalic())
        {
            textControl.setTypeface(Typeface.create(style.getFontFamily(), Typeface.ITALIC), Typeface.ITALIC);

        }
        else
        {
            textControl.setTypeface(Typeface.create(style.getFontFamily(), Typeface.NORMAL), Typeface.NORMAL);
        }

        // Color
        final ActivationColor color = style.getColor();
        // Color.rgb gives a fully opaque colour, so any alpha in the style's colour is not used
        // for text.
        textControl.setTextColor(Color.rgb(color.getRed(), color.getGreen(), color.getBlue()));

        // Size
        textControl.setTextSize(TypedValue.COMPLEX_UNIT_DIP, style.getTextSize());
    }

    /**
     * Stacks a label above an input field inside a vertical container, appends the container to
     * the page and returns the field so the caller can read or focus it. When isCollectable is
     * set, only the container is collected, not the field.
     */
    public static EditText addEditField(final Context context, final RequestOptions options, final LinearLayout currentPage, final boolean isCollectable, final ArrayList<View> collectedItems)
    {
        final LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setHorizontalGravity(Gravity.FILL_HORIZONTAL);
        Padding.applyPadding(container, paddingSmall);
        container.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));

        // The label and field are built with the current activity, while the container uses the
        // passed context.
        final TextView dialogLabel = ViewFactory.createTextView(DPMobileApplication.getCurrentActivity(), options
                .getField().getLabel(), options.getField().getStyle(), null);
        final EditText textBox = ViewFactory.createEditText(DPMobileApplication.getCurrentActivity(),
                options.getMode(), options.getValue(), options.getField().getHint(), options.isVerbose(), options
                        .getMaxLength(), options.isExpectReply(), options.isCompleted(), options.isCacheable());
        // Both label and field carry the option's mode as their alignment tag, so the pair can be
        // found by the same mode.
        ViewAlignment.tagInput(dialogLabel, options.getMode());
        ViewAlignment.tagInput(textBox, options.getMode());
        container.addView(dialogLabel);
        container.addView(textBox);
        currentPage.addView(container);
        if (isCollectable)
        {
            collectedItems.add(container);
        }
        return textBox;
    }

    /**
     * Appends a two-column row showing a pair's primary and secondary texts. Each column is 0 px
     * wide with weight 0.5 against a weight sum of 1, so each takes exactly half the width
     * whatever its text length.
     */
    public static void addTextPairRow(Context context, final DevicePair pair, final LinearLayout layout, boolean collectable, ArrayList<View> collectedViews)
    {
        final LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setBackgroundColor(Color.TRANSPARENT);
        container.setHorizontalGravity(Gravity.FILL_HORIZONTAL);
        Padding.applyPadding(container, paddingSmall);
        container.setWeightSum(1f);
        container.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        TextView primary = ViewFactory.createTextView(context, pair.getPrimary().getText(), pair.getPrimary()
                .getStyle(), null);

        primary.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.5f));
        TextView secondary = ViewFactory.createTextView(context, pair.getSecondary().getText(), pair.getSecondary()
                .getStyle(), null);
        secondary.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.5f));
        container.addView(primary);
        container.addView(secondary);
        layout.addView(container);
    }

    /**
     * Appends a row with two equal-width buttons, the pair's target first and its source second.
     * Each button carries its own command id, and both send clicks to FlowManager.
     */
    public static void addButtonPairRow(Context context, SegmentPair pair, final LinearLayout layout, boolean collectable, ArrayList<View> collectedViews)
    {
        final LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setBackgroundColor(Color.TRANSPARENT);
        container.setHorizontalGravity(Gravity.FILL_HORIZONTAL);
        Padding.applyPadding(container, paddingSmall);
        container.setWeightSum(1f);
        container.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        final LayoutParams param = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.5f);
        final CommandButton ok = ViewFactory.createButton(context, pair.getTargetCommandId(), pair.getTarget().getText(),
                param);
        final CommandButton cancel = ViewFactory.createButton(context, pair.getSourceCommandId(), pair.getSource()
                .getText(), param);
        container.addView(ok);
        // The cast requires the FlowManager instance to implement View.OnClickListener. Otherwise
        // a ClassCastException is thrown here when the row is built.
        ok.setOnClickListener((View.OnClickListener) FlowManager.getInstance());
        container.addView(cancel);
        cancel.setOnClickListener((View.OnClickListener) FlowManager.getInstance());
        layout.addView(container);
    }

    /**
     * Builds a vertical section made of a copyable heading followed by one text-pair row per group
     * item, then appends it to the layout. An empty item list gives a section with only the
     * heading. When collectable is set, the section is collected as one view and its rows are not
     * collected separately.
     */
    public static ViewGroup addSectionGroup(Context context, Group group, LinearLayout layout,boolean collectable, ArrayList<View> collectedViews)
    {
        final LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setHorizontalGravity(Gravity.FILL_HORIZONTAL);
        Padding.applyPadding(container, paddingSmall);
        container.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        TextView title = ViewFactory.createCopyableTextView(group.getHead());
        // Adds 5 dp to the heading's existing bottom padding, keeping whatever padding
        // applyTextStyle already set, to separate the heading from the first row.
        title.setPadding(title.getPaddingLeft(), title.getPaddingTop(), title.getPaddingRight(), title.getPaddingBottom() +  LayoutBuilder.dpToPixels(5));
            container.addView(title);

        List<DevicePair> items = group.getItems();
        for (int i = 0; i < items.size(); i++)
        {
            addTextPairRow(context, items.get(i), container, collectable, collectedViews);
        }
        layout.addView(container);
        if (collectable)
        {
            collectedViews.add(container);
        }
        return container;
    }

    /**
     * Appends a ListItemView for a profile request, sized with the density-chosen small, medium
     * and large paddings. The entry's style is passed for both title and subtitle. A click goes to
     * FlowManager with the item as source, and when isLongClick is set a long press runs action
     * 20.
     */
    public static void addItemView(ProfileRequest request, LinearLayout layout, int index, DisplayMetrics metrics, boolean isLongClick, boolean isCollectable, ArrayList<View> collectedViews)

    {
        ValueModel entry = request.getEntry();
        final ListItemView item = new ListItemView(DPMobileApplication.getCurrentActivity(), request.getCommandId(), entry.getImagePath(), entry.getText(), entry.getStyle(), getPaddingMedium(), getPaddingSmall(), getPaddingLarge(), DPMobileApplication
                .getAssetManager(), entry.getSubtitle(), entry.getStyle(), request.getButtonColor(), request.getBackgroundColor(), metrics);
        layout.addView(item);

        item.setOnClickListener((View.OnClickListener) FlowManager.getInstance());
        if (isLongClick)
        {
            item.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(final View v)
                {
                    FlowManager.getInstance().performAction(20);
                    return true;
                }
            });
        }

        if (isCollectable)
        {
            collectedViews.add(item);
        }
    }

    /**
     * Returns the toast's vertical offset in pixels for the device's density bucket. For example,
     * an XHIGH screen (320 dpi) gets 70. Densities without a case, such as 420 dpi, fall to the
     * default of 60, the same as HIGH and TV.
     */
    public static int getToastOffset()
    {
        // Vertical toast offset per screen density.
        switch (DPMobileApplication.getDensityDpi())
        {
        case DisplayMetrics.DENSITY_LOW:
            return 20;
        case DisplayMetrics.DENSITY_MEDIUM:
            return 40;
        case DisplayMetrics.DENSITY_TV:
            return 60;
        case DisplayMetrics.DENSITY_HIGH:
            return 60;
        case DisplayMetrics.DENSITY_XHIGH:
            return 70;
        case DisplayMetrics.DENSITY_XXHIGH:
            return 80;
        case DisplayMetrics.DENSITY_XXXHIGH:
            return 90;
        default:
            return 60;
        }

    }

    /**
     * Maps the density bucket to a shared top-and-bottom margin. Densities without a case get the
     * MEDIUM value.
     */
    public static Padding getMarginSmall()
    {
        switch (DPMobileApplication.getDensityDpi())
        {
        case DisplayMetrics.DENSITY_LOW:
            return paddingNone;
        case DisplayMetrics.DENSITY_MEDIUM:
            return paddingTopBottom15x25;
        case DisplayMetrics.DENSITY_TV:
            return paddingTopBottom40x50;
        case DisplayMetrics.DENSITY_HIGH:
            return paddingTopBottom65x80;
        case DisplayMetrics.DENSITY_XHIGH:
            return paddingTopBottom80x100;
        case DisplayMetrics.DENSITY_XXHIGH:
            return paddingTopBottom95x120;
        case DisplayMetrics.DENSITY_XXXHIGH:
            return paddingTopBottom110x140;
        default:
            return paddingTopBottom15x25;
        }
    }

    /**
     * Maps the density bucket to a shared bottom-only margin, growing from none at LOW to the
     * largest at XXXHIGH. Densities without a case get the MEDIUM value.
     */
    public static Padding getMarginLarge()
    {
        switch (DPMobileApplication.getDensityDpi())
        {
        case DisplayMetrics.DENSITY_LOW:
            return paddingNoneAlt;
        case DisplayMetrics.DENSITY_MEDIUM:
            return paddingBottom20;
        case DisplayMetrics.DENSITY_TV:
            return paddingBottom30;
        case DisplayMetrics.DENSITY_HIGH:
            return paddingBottom40;
        case DisplayMetrics.DENSITY_XHIGH:
            return paddingBottom50;
        case DisplayMetrics.DENSITY_XXHIGH:
            return paddingBottom60;
        case DisplayMetrics.DENSITY_XXXHIGH:
            return paddingBottom70;
        default:
            return paddingBottom20;
        }
    }

    /**
     * Maps the density bucket to the medium padding. Densities without a case get the HIGH value,
     * unlike the two margin getters, which fall back to MEDIUM.
     */
    public static Padding getPaddingMedium()
    {
        switch (DPMobileApplication.getDensityDpi())
        {
        case DisplayMetrics.DENSITY_LOW:
            return paddingCompact;
        case DisplayMetrics.DENSITY_MEDIUM:
            return paddingTight;
        case DisplayMetrics.DENSITY_TV:
            return paddingDialog;
        case DisplayMetrics.DENSITY_HIGH:
            return paddingLarge;
        case DisplayMetrics.DENSITY_XHIGH:
            return paddingXLarge;
        case DisplayMetrics.DENSITY_XXHIGH:
            return paddingXXLarge;
        case DisplayMetrics.DENSITY_XXXHIGH:
            return paddingHuge;
        default:
            return paddingLarge;
        }
    }

    /**
     * Maps the density bucket to the small padding. TV shares paddingStartEnd4x8Alt with
     * getPaddingLarge, and densities without a case get the HIGH value.
     */
    public static Padding getPaddingSmall()
    {
        switch (DPMobileApplication.getDensityDpi())
        {
        case DisplayMetrics.DENSITY_LOW:
            return paddingMinimal;
        case DisplayMetrics.DENSITY_MEDIUM:
            return paddingMinimalAlt;
        case DisplayMetrics.DENSITY_TV:

            return paddingStartEnd4x8Alt;
        case DisplayMetrics.DENSITY_HIGH:
            return paddingTiny;
        case DisplayMetrics.DENSITY_XHIGH:
            return paddingSmallMid;
        case DisplayMetrics.DENSITY_XXHIGH:
            return paddingBorder5;
        case DisplayMetrics.DENSITY_XXXHIGH:
            return padding6Uniform;
        default:
            return paddingTiny;
        }
    }

    /**
     * Maps the density bucket to the large start/end padding. Densities without a case get the
     * HIGH value.
     */
    public static Padding getPaddingLarge()
    {
        switch (DPMobileApplication.getDensityDpi())
        {
        case DisplayMetrics.DENSITY_LOW:
            return paddingStartEnd2x4;
        case DisplayMetrics.DENSITY_MEDIUM:
            return paddingStartEnd3x6;
        case DisplayMetrics.DENSITY_TV:
            return paddingStartEnd4x8Alt;
        case DisplayMetrics.DENSITY_HIGH:
            return paddingStartEnd4x8;
        case DisplayMetrics.DENSITY_XHIGH:
            return paddingStartEnd5x10;
        case DisplayMetrics.DENSITY_XXHIGH:
            return paddingStartEnd6x12;
        case DisplayMetrics.DENSITY_XXXHIGH:
            return paddingStartEnd7x14;
        default:
            return paddingStartEnd4x8;
        }
    }

    /**
     * Inflates the separator layout at 85 percent of the display width with a 10 dp margin above
     * and below, appends it and colours it from the scheme. When longClick is set, a long press
     * runs action 20, and when collectable is set the separator is collected.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public static void addSeparator(ColorScheme scheme, LinearLayout layout, int index, boolean longClick, boolean collectable, ArrayList<View > collectedViews)
    {
        int height  = LayoutBuilder.dpToPixels(10);
        WindowManager wm = (WindowManager) DPMobileApplication.getCurrentActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width;
        // Display.getSize exists only from HONEYCOMB_MR2 on, so older devices read the width
        // through the deprecated getWidth. Both give pixels.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
        	width = display.getWidth(); 
        }
        else {
            Point size = new Point();
            display.getSize(size);
        	width = size.x;
        }
        int paddingWidth = width * widthPercent / 100;
        LayoutParams params = new LayoutParams(paddingWidth, LayoutParams.MATCH_PARENT);
        params.setMargins(0, height, 0, height);
        final LayoutInflater inflater = LayoutInflater.from(DPMobileApplication.getCurrentActivity());
        // Inflating with a null root leaves the separator's own XML layout params unused, so the
        // params built above are set explicitly.
        View separator = inflater.inflate(R.layout.separator, null, false);
        separator.setLayoutParams(params);
        layout.addView(separator);
        // Styling runs after addView. This order is harmless because the background does not
        // depend on the view's parent.
        applySeparatorStyle(separator, scheme);
         if (longClick) {
        	 separator.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					FlowManager.getInstance().performAction(20);
					return true;
				}
			});
         }
         if (collectable)
         {
        	 collectedViews.add(separator);
         }
    }
    
    /**
     * Paints the view's background with the scheme colour and alpha, using rounded corners of
     * cornerRadius pixels. setBackground needs JELLY_BEAN, so older versions use
     * setBackgroundDrawable.
     */
    @SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
    public static void applySeparatorStyle(View sep, ColorScheme scheme) {
    	final PaintDrawable drawable = new PaintDrawable();
	        drawable.getPaint().setColor(Color.rgb(scheme.getRed(), scheme.getGreen(), scheme.getBlue()));
	        // Paint.setColor also sets alpha, and Color.rgb makes it opaque, so the scheme's alpha
	        // must be applied after the colour.
	        drawable.getPaint().setAlpha(scheme.getAlpha());
	        drawable.setCornerRadius(cornerRadius);
	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
	        {
	        	sep.setBackgroundDrawable(drawable);
	        }
	        else
	        {
	        	sep.setBackground(drawable);
	        }
    }

    /**
     * Shows an asset image on the splash layout and fills its background with the configured
     * splash colour. A null or empty asset name returns at once and draws nothing. An IOException
     * while reading the asset is rethrown as a CodedException.
     */
    public static void  showSplashScreen(Context context, ViewGroup parentLayout, String assetName) throws CodedException {


        try {
            if (assetName == null || assetName.equals(""))
                return;

            LayoutInflater inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            // With a non-null parent, inflate attaches the splash layout to it and returns the
            // parent itself, so the cast to LinearLayout, the image lookup and the background
            // colour below then act on that parent. With a null parent, the new splash root is
            // returned.
            View splashView = inflater.inflate( R.layout.splash_screen, parentLayout );

            if(parentLayout==null) Log.d("NCH","parent layout null");
            Log.d("NCH","2131230740");
            Log.d("NCH","" + splashView.getClass().getCanonicalName() );
            LinearLayout llSplashView = (LinearLayout) splashView;

            ImageView splashScreenImage = (ImageView) llSplashView.findViewById( R.id.splash_screen_image );

            Log.d("NCH",assetName);

            // The stream is decoded into a drawable and closed before the bitmap is used, so the
            // bitmap does not depend on the stream staying open.
            InputStream  welcomeInputStream = DPMobileApplication.getAssetManager().open(assetName);
            BitmapDrawable welcomeDrawable = new BitmapDrawable(context.getResources(), welcomeInputStream);
            welcomeInputStream.close();
            Bitmap welcomeImageBitmap = Bitmap.createBitmap(welcomeDrawable.getBitmap());
            if (welcomeImageBitmap==null) Log.d("NCH","welcome image null");
            if (splashScreenImage==null) Log.d("NCH","splashScreenImage  null");
            splashScreenImage.setImageBitmap(welcomeImageBitmap);

            // The colour string comes from StaticProperties and is parsed into a fresh
            // ActivationColor. Only its red, green and blue parts are used, so the background is
            // opaque.
            String backgroundColor = StaticProperties.lookup("splashscreenBackgroundColor");
            ActivationColor color = new ActivationColor();
            ConfigParser.parseColor(backgroundColor, color);
            llSplashView.setBackgroundColor(Color.rgb( color.getRed(), color.getGreen(), color.getBlue()) );

        } catch (IOException e)
        {
            e.printStackTrace();
            throw new CodedException("Unable to draw the splashscreen.", e);
        }

    }
    /**
     * Sets the image and makes a click run the request's command id through FlowManager. The
     * request is captured, so the id is read when the button is clicked, not when it is bound.
     */
    public static void bindImageButton(ImageButton button, final ProfileRequest request, BitmapDrawable bmp)
    {
        button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                FlowManager.getInstance().performAction(request.getCommandId());
            }
        });

        button.setImageDrawable(bmp);
    }

    /**
     * Returns an uncancelable builder whose title is a custom TextView of size 20 (scaled pixels)
     * with 10 px padding on each side. Back presses and outside touches do not dismiss the dialog,
     * so the caller must add buttons and call show itself.
     */
    public static AlertDialog.Builder createTitledDialog(final Context context, Template title)
    {
        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);

        TextView tvTitle = new TextView(context);
        tvTitle.setTextSize(20.0f);
        tvTitle.setText(title.getValue());
        tvTitle.setPadding(10, 10, 10, 10);

        alertBuilder.setCustomTitle(tvTitle);
        alertBuilder.setCancelable(false);

        return alertBuilder;
    }
}
