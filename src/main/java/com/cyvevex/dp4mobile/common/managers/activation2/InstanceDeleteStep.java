/*
 * Deletes the selected activation record after a popup and then routes the flow by what remains.
 * proceed shows the delete popup. onResultCode with code 17 removes FlowManager's selected record,
 * clears the selection and saves storage, then either sends the pending message, selects the first
 * remaining record and goes home, or restarts the flow when no record is left. Any other code only
 * ends the step, reporting success for multi-device activation with more than one device.
 */
package com.cyvevex.dp4mobile.common.managers.activation2;

import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.managers.ConfigurationManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.FlowManager;
import com.cyvevex.dp4mobile.common.dialogs.AuthPolicy;
import com.cyvevex.dp4mobile.common.dialogs.PopupFactory;
import com.cyvevex.dp4mobile.common.core.storage.ActivationState;
import com.cyvevex.dp4mobile.common.listeners.OperationListener;

public class InstanceDeleteStep extends ActionFlow
{

    public InstanceDeleteStep(OperationListener view)
    {
        super(view);
    }

    @Override
    protected void proceed()
    {
        view.onRequest(PopupFactory.deleteInstancePopup());
    }

    @Override
    public void onResultCode(int stateCode)
    {
        try
        {
            // Only result code 17 deletes; every other code leaves storage untouched.
            if (stateCode==17)
            {
                // Remove the selected record and save the storage:
                ActivationState recordToDelete = FlowManager.getInstance().getSelectedRecord();

                AbstractStorageManager.getInstance().getState().removeInstance(recordToDelete);
                FlowManager.getInstance().setSelectedRecord( null );

                // Saving happens after the selection is cleared and before any routing, so the
                // deletion persists even if a later call throws.
                AbstractStorageManager.getInstance().saveStorage();

                // Case: records remain:
                if (AbstractStorageManager.getInstance().getState().getInstances().size() > 0)
                {
                    // With auto-launch on and no ready first device, the pending message is sent
                    // instead of returning home.
                    if (ConfigurationManager.getActiveConfig().getAppSettings().isAutoLaunch() && !AuthPolicy.hasReadyFirstDevice())
                    {
                        endStep();
                        FlowManager.getInstance().sendPendingMessage();
                    }
                    // Otherwise, select the first remaining record:
                    else
                    {
                        // The first remaining record becomes the selection so the home screen has
                        // a current record.
                        FlowManager.getInstance().setSelectedRecord(AbstractStorageManager.getInstance().getState().getInstances().get(0));
                        finishToHome();
                    }
                }
                // Case: no record remains:
                else
                {
                    endStep();
                    // With no record left, the flow restarts through startStep with false.
                    FlowManager.getInstance().startStep(false);
                }
            }
            else
            {
                endStep();

                if (AuthPolicy.isMultiDeviceActivation() && AuthPolicy.isMultiDeviceEnabled() && AuthPolicy.countDevices() > 1)
                {
                    FlowManager.getInstance().sendSuccess();
                }
            }
        }
        catch (CodedException ex)
        {
            view.onResponse(PopupFactory.messageFromItem(ex));
        }
    }

    /**
     * This step has no screen states, so every step code is ignored.
     */
    @Override
    public void handleStepCode(int code)
    {

    }

    @Override
    protected void confirm()
    {
        finishToHome();
    }

    /**
     * Completes the flow and returns back to the Home page.
     */
    private void finishToHome()
    {
        endStep();
        FlowManager.getInstance().sendSuccess();
    }
}
