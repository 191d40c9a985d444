package com.cyvevex.dp4mobile.common.managers.activation2;

import com.cyvevex.dp4mobile.common.dialogs.AuthPolicy;
import com.cyvevex.dp4mobile.common.dialogs.DialogFactory;
import com.cyvevex.dp4mobile.common.dialogs.PopupFactory;
import com.cyvevex.dp4mobile.common.core.storage.ActivationState;
import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.listeners.OperationListener;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.FlowManager;

/**
 * <p>
 * Abstract class basis for all action inputs and flows.
 */
public abstract class ActionFlow extends StepBase {

    // - - - - - - - -
    // CONSTRUCTORS

    public ActionFlow(OperationListener listener) {
        super(listener);
    }

    // - - - - - - - - -
    // MAIN OPERATIONS

    /**
     * <p>
     * Shows the instance list when several instances exist, otherwise continues with the
     * selected activation state.
     */
    @Override
    protected void execute() {
        try {
            // The instance list appears only for a ready first device that allows multiple
            // instances and has more than one.
            if (AuthPolicy.hasReadyFirstDevice() && AuthPolicy.allowsMultipleInstances()
                    && AuthPolicy.getInstanceCount() > 1) {
                view.onCompletion(DialogFactory.instanceListScreen());
            } else {
                // A ready first device selects the first stored state; otherwise the current
                // selection is kept.
                if (AuthPolicy.hasReadyFirstDevice())
                    FlowManager.getInstance().setSelectedRecord(
                            AbstractStorageManager.getInstance().getState().getStates().get(0));
                proceed();
            }
        } catch (CodedException e) {
            // Only the last branch calls endStep; the first three show the message and keep the
            // step open.
            if ("CameraPermissionRequired".equals(e.getCode())) {
                view.onResponse(PopupFactory.messageFromItem(e, true));
            } else if ("BiometricFingerprintRecognitionAuthenticationFailed".equals(e.getCode())) {
                view.onResponse(PopupFactory.messageFromItem(e));
            } else if ("BiometricFaceRecognitionAuthenticationFailed".equals(e.getCode())) {
                view.onResponse(PopupFactory.messageFromItem(e));
            } else {
                view.onResponse(PopupFactory.messageFromItem(e));
                endStep();
            }
        }
    }

    /**
     * <p>
     * Routes a code chosen on the view to the instance list or to the flow.
     */
    @Override
    public void handleCode(int code) {
        try {
            // State 25 is answered by the instance list handler; all others go to handleStepCode.
            if (view.getState() == 25)
                handleSelection(code);
            else
                handleStepCode(code);
        } catch (CodedException e) {
            view.onResponse(PopupFactory.messageFromItem(e));
        }
    }

    /**
     * <p>
     * Handles the choice made on the instance list.
     */
    private void handleSelection(int code) throws CodedException {
        // Code 0 confirms; any other code is an offset from 300, so 302 selects stored state index
        // 2, with no bounds check here.
        if (code == 0) {
            confirm();
        } else {
            ActivationState item = AbstractStorageManager.getInstance().getState().getStates().get(code - 300);
            FlowManager.getInstance().setSelectedRecord(item);
            proceed();
        }
    }

    /**
     * <p>
     * Called when the first entry of the instance list is chosen.
     */
    protected abstract void confirm() throws CodedException;

    /**
     * <p>
     * Continues with the selected activation state.
     */
    protected abstract void proceed() throws CodedException;

    /** <p>Handles codes chosen outside the instance list. */
    protected abstract void handleStepCode(int code);
}
