package com.cyvevex.dp4mobile.common.core.dialogs.items;

import com.cyvevex.dp4mobile.common.core.data.model.Label;

/**
 * Two labels kept as passed; either may be null, nothing is checked.
 */
public class DevicePair implements ResponseItem {

    private final Label primary;

    private final Label secondary;

    public DevicePair(Label primary, Label secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    public Label getPrimary() {
        return primary;
    }

    public Label getSecondary() {
        return secondary;
    }
}
