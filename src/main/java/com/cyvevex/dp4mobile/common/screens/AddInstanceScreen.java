/*
 * Screen with nothing of its own; it passes the same text as both ActivationBase constructor
 * arguments.
 */
package com.cyvevex.dp4mobile.common.screens;

import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;

public class AddInstanceScreen extends ActivationBase {

    public AddInstanceScreen() {
        super("Add a DIGIPASS instance", "Add a DIGIPASS instance");
    }
}
