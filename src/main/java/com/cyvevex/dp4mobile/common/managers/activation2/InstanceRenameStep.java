package com.cyvevex.dp4mobile.common.managers.activation2;

import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.managers.ConfigurationManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.FlowManager;
import com.cyvevex.dp4mobile.common.dialogs.DialogFactory;
import com.cyvevex.dp4mobile.common.dialogs.PopupFactory;
import com.cyvevex.dp4mobile.common.core.storage.ActivationState;
import com.cyvevex.dp4mobile.common.listeners.OperationListener;

import java.util.List;

/**
 * Renames the selected instance and saves the storage.
 */
public class InstanceRenameStep extends ActionFlow
{

    public InstanceRenameStep(OperationListener listener)
    {
        super(listener);
    }

    @Override
    protected void proceed()
    {
        view.onCompletion(DialogFactory.renameInstanceScreen());
    }

    @Override
    public void handleStepCode(int stateCode)
    {
        try
        {
            // Only state 26 is handled; other states ignore the code.
            if (view.getState() == 26)
            {
                handleSelection(stateCode);
            }
        }
        catch (CodedException ex)
        {
            view.onResponse(PopupFactory.messageFromItem(ex));
        }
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

    /**
     * Handles the 'handleStepCode' call for state 26.
     *
     * @param code the action code.
     * @throws CodedException
     */
    private void handleSelection(int code) throws CodedException
    {
        // Code 0 keeps the old name but still returns to Home.
        if (code != 0)
        {
            // The input is trimmed before every check, so leading and trailing spaces are never
            // stored.
            String text = view.getMessageForCode(13).trim();

            if (StringUtils.isEmpty(text))
            {
                throw new CodedException("InstanceNameEmpty",
                        ConfigurationManager.getActiveConfig().getSettingsScreen().getRenameInstanceScreen().getError("InstanceNameEmpty").getText());
            }

            // Validation comes before setName and saveStorage, so a rejected name leaves both the
            // record and the storage unchanged. The error is shown and the step stays open.
            validateInstanceName(text);
            FlowManager.getInstance().getSelectedRecord().setName(text);
            AbstractStorageManager.getInstance().saveStorage();
        }

        finishToHome();
    }

    /**
     * Verifies that the text entered by the user is not already used as an instance name. If it is, it throws a
     * {@link CodedException}.
     *
     * @param textInput the text to analyze.
     * @throws CodedException if the input is not valid.
     */
    private void validateInstanceName(String textInput) throws CodedException
    {
        // Extract the instances currently in the storage:
        List<ActivationState> records = AbstractStorageManager.getInstance().getState().getInstances();

        // The selected record is skipped, so keeping its current name passes. If the record is not
        // in the list, the index is -1 and nothing is skipped.
        int indexOfSelectedRecord = records.indexOf(FlowManager.getInstance().getSelectedRecord());

        // Verify that the new name is unique:
        for (int index = 0; index < records.size(); index++)
        {
            // Case: that instance is being renamed:
            if (index == indexOfSelectedRecord)
            {
                continue;
            }

            String nickname = records.get(index).getName();
            // Case: another instance already has that name:
            if (nickname.compareTo(textInput) == 0)
            {
                // The comparison is exact and case-sensitive, so "Main" and "main" can coexist.
                throw new CodedException("InstanceNameAlreadyUsed",
                        ConfigurationManager.getActiveConfig().getSettingsScreen().getRenameInstanceScreen().getError("InstanceNameAlreadyUsed").getText());
            }
        }

        // Only a DIGIPASS+ instance may be named "DIGIPASS+":
        if (!FlowManager.getInstance().getSelectedRecord().isDefaultInstance())
        {
            // "DIGIPASS+" is reserved for DIGIPASS+ instances and reports the same error code as a
            // duplicate name.
            if ("DIGIPASS+".compareTo(textInput) == 0)
            {
                throw new CodedException("InstanceNameAlreadyUsed",
                        ConfigurationManager.getActiveConfig().getSettingsScreen().getRenameInstanceScreen().getError("InstanceNameAlreadyUsed").getText());
            }
        }
    }
}
