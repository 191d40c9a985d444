/*
 * Holds the root-detection error message and an action string that defaults to "ignore". setAction
 * stores any string, including null, without checking it.
 */
package com.cyvevex.dp4mobile.common.security;

import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;

public class RootDetectionMessage extends ActivationBase {
    private String action;
    
    public RootDetectionMessage() {
        super();
        this.action = "ignore";
        this.addErrorMessage("RootDetection", "Your device is jailbroken or rooted. The application cannot be executed.");
    }
    
    public String getAction() {
        return this.action;
    }
    
    public void setAction(String action) {
        this.action = action;
    }
}
