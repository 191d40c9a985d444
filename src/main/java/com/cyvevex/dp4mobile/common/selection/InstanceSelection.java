package com.cyvevex.dp4mobile.common.selection;

import com.cyvevex.dp4mobile.common.config.model.base.ScreenBase;

/**
 * Selection screen built through ScreenBase with false and two texts, holding one InstanceList
 * element.
 */
public class InstanceSelection extends ScreenBase {

    public InstanceSelection() {
        super(false, "Select a DIGIPASS", "Add a DIGIPASS");
        addElement("InstanceList");
    }
}
