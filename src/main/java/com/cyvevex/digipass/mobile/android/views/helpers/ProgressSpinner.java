package com.cyvevex.digipass.mobile.android.views.helpers;

import android.app.Activity;
import android.view.View;

/**
 * The hidden gesture of modal screens: while shown, a long press anywhere on the activity's
 * content that no child view takes reports to the callbacks (the activity then sends action 20,
 * as a long press on a row or separator of the same screen does). hide() removes it.
 */
public class ProgressSpinner {

    /**
     * Receives the gesture.
     */
    public interface ViewCallbacks {
        void onLongPress();
    }

    private final Activity activity;

    private final ViewCallbacks callbacks;

    public ProgressSpinner(Activity activity, ViewCallbacks callbacks) {
        this.activity = activity;
        this.callbacks = callbacks;
    }

    public void show() {
        View content = this.activity.findViewById(android.R.id.content);
        if (content != null) {
            content.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ProgressSpinner.this.callbacks.onLongPress();
                    return true;
                }
            });
        }
    }

    public void hide() {
        View content = this.activity.findViewById(android.R.id.content);
        if (content != null) {
            content.setOnLongClickListener(null);
            content.setLongClickable(false);
        }
    }
}
