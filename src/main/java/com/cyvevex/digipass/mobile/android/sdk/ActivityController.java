/*
 * Connects the flow manager to Android. Actions, user responses and flow continuation each run the
 * superclass logic on a background AsyncTask, and view clicks and dialog cancels feed into them.
 * It also opens URLs in a viewer activity and reports whether the camera feature is present. It
 * maps root detection over a bundled signature asset to a byte status. A shared counter, guarded
 * by one lock, is raised by onStart and isActive and lowered or reset by saveState and clearState.
 */
package com.cyvevex.digipass.mobile.android.sdk;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import com.cyvevex.RootCheckResult;
import com.cyvevex.RootDetector;
import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.digipass.mobile.android.views.widgets.CommandIdentifiable;
import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.core.config.messages.MessageTemplate;
import com.cyvevex.dp4mobile.common.managers.FlowManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.locks.ReentrantLock;

public class ActivityController extends FlowManager implements DialogInterface.OnCancelListener, View.OnClickListener {

    /**
     * Every method that reads or writes activeCount takes this lock, so callers on different
     * threads see one consistent value.
     */
    protected ReentrantLock stateLock = new ReentrantLock();
    /**
     * Raised by onStart and by a successful isActive claim, lowered by saveState, which never
     * takes it below zero, and reset by clearState.
     */
    protected int activeCount = 0;

    // Initialization method
    public static void init() {
        // Each call replaces the inherited instance field with a fresh controller whose counter
        // starts at zero.
        instance = new ActivityController();
    }

    // Launches the execution of an action
    @Override
    public void performAction(final int action) {
        // doInBackground runs off the calling thread, so performAction returns before the
        // superclass work finishes; the action is boxed as the task's single parameter.
        new AsyncTask<Integer, Void, Void>() {
            @Override
            protected Void doInBackground(Integer... params) {
                // The super call reaches the FlowManager logic directly; calling performAction
                // here would start another task instead.
                ActivityController.super.performAction(params[0]);
                return null;
            }
        }.execute(action);
    }

    // Processes the response to an action
    @Override
    public void handleUserAction(final int action) {
        new AsyncTask<Integer, Void, Void>() {
            @Override
            protected Void doInBackground(Integer... params) {
                ActivityController.super.handleUserAction(params[0]);
                return null;
            }
        }.execute(action);
    }

    // Continues the flow
    @Override
    public void continueFlow() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ActivityController.super.continueFlow();
                return null;
            }
        }.execute();
    }

    // Handles a command click
    @Override
    public void onClick(View v) {
        if (v instanceof CommandIdentifiable) {
            // Views that are not CommandIdentifiable are ignored, and the command id of the others
            // becomes the action.
            performAction(((CommandIdentifiable) v).getCommandId());
        }
    }

    // Handles the dialog cancelled event
    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling a dialog resumes the flow instead of running an action.
        continueFlow();
    }

    // Handles the request of opening a URL
    @Override
    public void handleResponse(MessageTemplate action) throws CodedException {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(action.getUrl()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            DPMobileApplication.getCurrentActivity().startActivity(intent);
        } catch (Exception e) {
            // Any exception from parsing the URL or starting the activity, such as no app able to
            // view it, is wrapped with the URL in the message.
            throw new CodedException("Unable to process the URL request. " + action.getUrl(), e);
        }
    }

    // Whether the device has a camera
    @Override
    public boolean isLocked() {
        return DPMobileApplication.getCurrentActivity()
                .getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Reads the conf/signature asset, passes its text to RootDetector, and maps a status of 0 to 1
     * and -4601 to 2; any other status throws with the detector's error code.
     */
    @Override
    public byte fetchRootStatus() throws CodedException {
        BufferedReader reader = null;
        try {

            // Read the contents of the signature repository file
            reader = new BufferedReader(
                    new InputStreamReader(DPMobileApplication.getCurrentActivity().getAssets().open("conf/signature")));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line separators, so the lines are joined with nothing between
                // them, for example "AB" and "CD" become "ABCD".
                builder.append(line);
            }

            // Perform the detection with the signature repository
            RootCheckResult result = RootDetector.detect(builder.toString());

            // Map the detection status to the result of the manager
            switch (result.getStatus()) {
                case 0:
                    return 1;
                case -4601:
                    return 2;
                default:
                    throw new CodedException("An error occured during Root Detection, error code: " + result.getErrorCode());
            }

        } catch (CodedException e) {
            // Rethrown as is, so the exception from the default case is not wrapped again by the
            // generic catch below.
            throw e;
        } catch (Exception e) {
            throw new CodedException("An error occured during Root Detection", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // An exception thrown from finally replaces the value or exception the try
                    // block produced.
                    throw new CodedException("An error occured during Root Detection", e);
                }
            }
        }
    }

    // Increments the active counter
    @Override
    public void onStart() {
        stateLock.lock();
        ++activeCount;
        stateLock.unlock();
    }

    // Decrements the active counter while it is positive
    @Override
    public void saveState() {
        stateLock.lock();
        // The guard keeps the counter at zero when saveState runs more often than onStart.
        if (activeCount > 0) {
            --activeCount;
        }
        stateLock.unlock();
    }

    // Resets the active counter
    @Override
    public void clearState() {
        stateLock.lock();
        activeCount = 0;
        stateLock.unlock();
    }

    // Claims the counter only when nothing else holds it
    @Override
    public boolean isActive() {
        // Checking and incrementing under one lock stops two callers from both seeing zero and
        // both claiming; a true result leaves the counter at 1 until saveState or clearState
        // lowers it.
        stateLock.lock();
        if (activeCount == 0) {
            ++activeCount;
            stateLock.unlock();
            return true;
        }
        stateLock.unlock();
        return false;
    }

    /**
     * Both default separators are a comma.
     */
    @Override
    public String getDefaultPostd() {
        return ",";
    }

    @Override
    public String getDefaultPause() {
        return ",";
    }

    @Override
    public String getPlatformName() {
        return "dp4mob_android";
    }

}
