/*
 * Builds the fingerprint prompt as a retained DialogFragment whose whole layout is made in code
 * from a DialogConfig: an optional drawable icon beside the title, a status line for short-lived
 * messages, and a button row with an optional use-password button and a cancel button. The owning
 * AuthProvider creates it with itself and the config, calls showStatus on help or failed-match
 * events, and dismisses it when the run ends. The dialog reports back through that same provider:
 * the buttons call usePassword or dismissDialog, and destroying the view calls the provider's
 * cancel unless the provider field has been cleared. On resume it closes itself when the run it
 * showed is over.
 */
package com.cyvevex.digipass.sdk.utils.auth.provider;

import android.animation.LayoutTransition;
import android.app.DialogFragment;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvevex.digipass.sdk.utils.auth.DialogConfig;

public final class FingerprintDialog extends DialogFragment {
    /**
     * Created in onCreateView, so showStatus may only be called once the view exists.
     */
    private TextView statusView;
    /**
     * Time of the newest showStatus call; a delayed hide checks it so that only the newest
     * message's timer hides the line.
     */
    private long lastMessageTime = 0;
    private DialogConfig config;
    /**
     * Null when the system rebuilt the dialog after the process died, or when the provider's
     * cancel has let it go: its destruction then cancels nothing.
     */
    AuthProvider provider;

    /**
     * Providers call this constructor; the provider field is package-private so that their cancel
     * can clear it later.
     */
    public FingerprintDialog(AuthProvider provider, DialogConfig config) {
        this.provider = provider;
        this.config = config;
    }

    /**
     * Used by the system to rebuild the dialog after the process died; the authentication it
     * showed is gone, so it closes at once.
     */
    public FingerprintDialog() {
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Retaining the instance keeps the provider and config fields across configuration
        // changes, so a rotation keeps the live dialog instead of rebuilding it with the
        // no-argument constructor.
        super.onCreate(savedInstanceState);

        // We have to keep the fragment when the config changes.
        setRetainInstance(true);
        // Only a dialog rebuilt by the system has no provider here, and it is closed before it
        // shows anything.
        if (provider == null) {
            dismiss();
        }
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No config means the no-argument constructor was used and dismiss was already requested
        // in onCreate, so no view is built.
        if (config == null) {
            return null;
        }
        // The title feature has to be requested before the window gets its content, which is why
        // it is done here rather than after the view is returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Disable touch outside to not to cancel the dialog
        getDialog().setCanceledOnTouchOutside(false);

        // Global layout
        LinearLayout compoundLayout = new LinearLayout(getActivity());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        compoundLayout.setLayoutParams(params);
        compoundLayout.setOrientation(LinearLayout.VERTICAL);
        compoundLayout.setBackgroundColor(config.getBackgroundColor());

        // Header
        RelativeLayout headerLayout = new RelativeLayout(getActivity());
        LinearLayout.LayoutParams paramsHeader = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // toPixels scales dp by the display density; for example, 24 dp at density 2.0 gives 48
        // pixels, and 12 dp gives 24.
        int headerMargin = toPixels(24);
        int headerPadding = toPixels(12);
        paramsHeader.setMargins(headerMargin, headerPadding, headerMargin, 0);
        headerLayout.setLayoutParams(paramsHeader);


        // Icon
        ImageView iconView = new ImageView(getActivity());
        // The generated id lets the title be placed at the end of the icon with a RelativeLayout
        // rule.
        iconView.setId(View.generateViewId());

        if (config.hasIcon()) {

            String packageName = getActivity().getPackageName();

            // The icon is looked up by its name among the app's own drawables; getIdentifier
            // returns 0 when no drawable has that name.
            int id = getActivity().getResources().getIdentifier(config.getIconName(), "drawable", packageName);
            iconView.setImageResource(id);

            // Icon size
            int iconSize = toPixels(40);
            // Caps the icon at 40 dp in both directions.
            iconView.setMaxHeight(iconSize);
            iconView.setMaxWidth(iconSize);

            iconView.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int iconMargin = toPixels(20);
            // The end and bottom margins keep the title and the rows below apart from the icon.
            relParams.setMargins(0, 0, iconMargin, iconMargin);
            relParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            relParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            iconView.setLayoutParams(relParams);
            headerLayout.addView(iconView);
        } else {
            iconView.setVisibility(View.GONE);
        }

        // Title View
        TextView titleView = new TextView(getActivity());
        titleView.setTextColor(config.getTextColor());
        titleView.setText(config.getTitle());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        RelativeLayout.LayoutParams paramsTitle =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsTitle.addRule(RelativeLayout.END_OF, iconView.getId());

        titleView.setLayoutParams(paramsTitle);
        headerLayout.addView(titleView);

        // Button layout
        LinearLayout buttonInnerLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams paramsButtonLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int buttonMargin = toPixels(12);
        paramsButtonLayout.setMargins(buttonMargin, 0, buttonMargin, buttonMargin);

        buttonInnerLayout.setLayoutParams(paramsButtonLayout);
        buttonInnerLayout.setGravity(Gravity.END);

        if (config.isUsePasswordEnabled()) {
            // Use my password button
            Button btnUsePassword;

            // The Material borderless style exists only from Lollipop on, so older systems get a
            // default button.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                btnUsePassword = new Button(getActivity());
            } else {
                btnUsePassword = new Button(getActivity(), null, android.R.style.Widget_Material_Button_Borderless);
            }

            btnUsePassword.setTextColor(config.getTextColor());
            btnUsePassword.setPadding(buttonMargin, 0, buttonMargin, 0);
            btnUsePassword.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            btnUsePassword.setTypeface(null, Typeface.BOLD);

            btnUsePassword.setText(config.getUsePasswordText());
            btnUsePassword.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The provider dismisses the dialog and tells the callback onUsePassword; its
                    // flag keeps the cancel that follows from reporting onCancel.
                    provider.usePassword();
                }
            });
            buttonInnerLayout.addView(btnUsePassword);
        }

        // Cancel button
        Button btnCancel;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            btnCancel = new Button(getActivity());
        } else {
            btnCancel = new Button(getActivity(), null, android.R.style.Widget_Material_Button_Borderless);
        }

        btnCancel.setTextColor(config.getTextColor());
        btnCancel.setText(config.getCancelText());
        btnCancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        btnCancel.setTypeface(null, Typeface.BOLD);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The cancel button only dismisses; the run is actually stopped by onDestroyView,
                // which calls the provider's cancel as the view is destroyed.
                provider.dismissDialog();
            }
        });
        buttonInnerLayout.addView(btnCancel);


        // Message layout
        LinearLayout messageLayout = new LinearLayout(getActivity());
        // Animates the status line as it appears and hides.
        LayoutTransition layoutTransition = new LayoutTransition();
        messageLayout.setLayoutTransition(layoutTransition);
        messageLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        LinearLayout.LayoutParams paramsMessageLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsMessageLayout.setMargins(headerMargin, 0, headerMargin, 0);
        statusView = new TextView(getActivity());
        // INVISIBLE rather than GONE keeps the line's space, so the dialog does not change size
        // when a message shows.
        statusView.setVisibility(View.INVISIBLE);
        statusView.setTextColor(config.getErrorColor());
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        messageLayout.addView(statusView);

        compoundLayout.addView(headerLayout);
        compoundLayout.addView(messageLayout, paramsMessageLayout);
        compoundLayout.addView(buttonInnerLayout);

        return compoundLayout;
    }

    /**
     * Each call stamps the time and schedules a hide 2000 ms later; the hide only acts if no newer
     * message came since. Example: messages at t=0 and t=1500; the first check at t=2000 sees 500
     * ms and leaves the line, and the second at t=3500 hides it.
     */
    public void showStatus(String message) {
        lastMessageTime = System.currentTimeMillis();

        statusView.setText(message);
        statusView.setVisibility(View.VISIBLE);

        statusView.postDelayed(new Runnable() {
            public void run() {
                if (System.currentTimeMillis() - lastMessageTime >= 2000) {
                    statusView.setVisibility(View.INVISIBLE);
                }
            }
        }, 2000);
    }

    @Override
    public final void onDestroyView() {
        // Any destruction of the view cancels the running authentication, whether it comes from
        // the cancel button, a provider dismissing it, or the system; unless the dialog has no
        // provider any more.
        super.onDestroyView();

        // The provider is null after the provider's cancel has released this dialog or after a
        // system rebuild, so no later run is cancelled.
        if (provider != null) {
            provider.cancel();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // A dialog without a provider closes itself; one whose run ended while it was not shown is
        // closed through the provider, which also drops its reference.
        if (provider == null) {
            dismiss();
        } else if (!provider.isAuthenticating()) {
            provider.dismissDialog();

        }
    }

    /**
     * Rounds down through the int cast after the density scaling.
     */
    private int toPixels(int dps) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps,
                getResources().getDisplayMetrics());
    }

}
