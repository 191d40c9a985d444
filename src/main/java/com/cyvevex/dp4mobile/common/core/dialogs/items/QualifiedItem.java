package com.cyvevex.dp4mobile.common.core.dialogs.items;

import com.cyvevex.dp4mobile.common.config.model.base.ActivationColor;
import com.cyvevex.dp4mobile.common.config.model.base.LocalizedText;

public class QualifiedItem extends TextBinding {

    private final int timeout;

    private final ActivationColor color;

    /**
     * A TextBinding without text plus a timeout in seconds and a progress colour; hasText() is always false.
     */
    public QualifiedItem(String name, LocalizedText reference, int timeout, ActivationColor color) {
        super(name, reference);
        this.timeout = timeout;
        this.color = color;
    }

    public int getTimeout() {
        return timeout;
    }

    public ActivationColor getColor() {
        return color;
    }
}
