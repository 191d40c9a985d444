/*
 * Screen model built through the ScreenBase constructor with false. It holds a list of
 * TransactionDataSigning instances, a MessageTemplate of parameters and an enabled flag, and
 * leaves filling them to its callers.
 */
package com.cyvevex.dp4mobile.common.device;

import com.cyvevex.dp4mobile.common.core.config.messages.MessageTemplate;
import com.cyvevex.dp4mobile.common.config.model.base.ScreenBase;
import com.cyvevex.dp4mobile.common.config.TransactionDataSigning;

import java.util.ArrayList;
import java.util.List;

public class DigipassStore extends ScreenBase {
    /**
     * Starts empty, and getInstances hands out this same list, so callers fill it in place.
     */
    private List<TransactionDataSigning> instances = new ArrayList<TransactionDataSigning>();
    private MessageTemplate parameters;
    /**
     * Whether push notifications are registered and handled; off until set.
     */
    private boolean enabled;
    
    public DigipassStore() {
        super(false);
        // Created here and never reassigned, so getParameters always returns this one non-null
        // object.
        this.parameters = new MessageTemplate();
    }
    
    public MessageTemplate getParameters() {
        return this.parameters;
    }
    
    public List<TransactionDataSigning> getInstances() {
        return this.instances;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
