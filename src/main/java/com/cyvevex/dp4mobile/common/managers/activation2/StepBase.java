package com.cyvevex.dp4mobile.common.managers.activation2;

import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.managers.ConfigurationManager;
import com.cyvevex.dp4mobile.common.managers.AbstractGeolocationManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.FlowManager;
import com.cyvevex.dp4mobile.common.managers.task.WaitForLocationTask;
import com.cyvevex.dp4mobile.common.dialogs.AuthPolicy;
import com.cyvevex.dp4mobile.common.dialogs.PopupFactory;
import com.cyvevex.dp4mobile.common.listeners.OperationListener;

/**
 * Base of the flow steps. It holds the view that receives screens and popups; endStep releases that
 * view.
 */
public abstract class StepBase
{
    // The UI the step reports to:
    protected OperationListener view;

    public StepBase(OperationListener view)
    {
        this.view = view;
    }

    /**
     * Starts the task steps.
     */
    public void start()
    {
        execute();
    }

    protected abstract void execute();

    /**
     * Ends the step and advances the flow unless a device is ready.
     */
    public void verifyPreconditions()
    {
        try
        {
            if (false)
            {
                throw (CodedException) null;
            }

            // The step is ended and the flow advanced only when no device is ready; otherwise
            // nothing happens.
            if (!AuthPolicy.hasReadyDevice())
            {
                endStep();
                FlowManager.getInstance().advanceFlow();
            }
        }
        catch (CodedException ex)
        {
            view.onResponse(PopupFactory.messageFromItem(ex));
        }
    }

    /**
     * Handles the response from the user, or the state code from the system
     * @param state either a user action or an automated change in the activity
     */
    public abstract void handleCode(int state);

    /**
     * Handles a result code; does nothing by default.
     * @param stateCode the state code
     */
    public void onResultCode(int stateCode)
    {
    }

    /**
     * Clears the context data and releases the view from the flow.
     */
    public void endStep()
    {
        // This clears all persistent contexts, not only this step's, so any stored data fields or
        // response are gone once it runs.
        ContextDataManager.clearPersistentContexts();
        FlowManager.getInstance().attachScreen(view);
    }

    /**
     * References the view - the UI activity - in which the task is active. It allows the task to invoke messages from the UI, such as a new activity.
     * @param view the native view, as represented by the implementing app
     */
    public void setView(OperationListener view)
    {
        this.view = view;
    }

    /**
     * Fetches the activity currently tied to the task
     * @return the native activity
     */
    public OperationListener getView()
    {
        return view;
    }

    /**
     * Restarts the task, forcing content to be reloaded
     */
    public void restart()
    {
        // start() and restart() both end in execute(), so subclasses that override start() still
        // reach execute() through restart().
        execute();
    }

    public void ensureLocation()
    {
        // Case: We wait for the geolocation:
        if (AbstractGeolocationManager.getInstance().getStatus() == AbstractGeolocationManager.STATUS_WAITING)
        {
            // STATUS_WAITING starts a wait task showing "GeolocationWaitMessage"; any other status
            // continues at once through restart().
            WaitForLocationTask task = new WaitForLocationTask(view);
            String message = ConfigurationManager.getActiveConfig().getAppSettings().getText("GeolocationWaitMessage").getText();
            task.execute(WaitForLocationTask.class.getName(), message, "GeolocationWaitMessage");
        }
        // Case: We can simply proceed
        else
        {
            restart();
        }
    }
}
