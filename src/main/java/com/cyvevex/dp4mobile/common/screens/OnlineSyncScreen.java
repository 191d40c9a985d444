package com.cyvevex.dp4mobile.common.screens;

import com.cyvevex.dp4mobile.common.core.config.messages.MessageTemplate;
import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;

/**
 * Online sync screen with a wait-message label and a MessageTemplate of parameters.
 */
public class OnlineSyncScreen extends ActivationBase {
    private MessageTemplate parameters;

    public OnlineSyncScreen() {
        super("Online time synchronization", "Online time synchronization");
        // Never reassigned after construction, so getParameters returns the same non-null object
        // on each call.
        this.parameters = new MessageTemplate();
        addLabel("GetServerTimeWaitMessage", "Retrieving synchronization data, please wait...");
    }

    public MessageTemplate getParameters() {
        return this.parameters;
    }
}
