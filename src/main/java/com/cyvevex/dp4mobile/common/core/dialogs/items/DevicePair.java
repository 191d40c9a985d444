/*
 * Immutable pair of a primary and a secondary localized text, kept as passed with no null check;
 * Group holds a list of these under one heading.
 */
package com.cyvevex.dp4mobile.common.core.dialogs.items;

import com.cyvevex.dp4mobile.common.config.model.base.LocalizedText;

public class DevicePair implements ResponseItem {

    private final LocalizedText primary;

    private final LocalizedText secondary;

    public DevicePair(LocalizedText primary, LocalizedText secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    public LocalizedText getPrimary() {
        return primary;
    }

    public LocalizedText getSecondary() {
        return secondary;
    }
}
