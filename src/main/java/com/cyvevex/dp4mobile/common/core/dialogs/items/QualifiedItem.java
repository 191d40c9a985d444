package com.cyvevex.dp4mobile.common.core.dialogs.items;

import com.cyvevex.dp4mobile.common.config.model.base.ActivationColor;
import com.cyvevex.dp4mobile.common.config.model.base.LocalizedText;

public class QualifiedItem extends TextBinding {

    private final int priority;

    private final ActivationColor limit;

    /**
     * A TextBinding without text plus a priority and a display limit; hasText() is always false.
     */
    public QualifiedItem(String name, LocalizedText reference, int priority, ActivationColor limit) {
        super(name, reference);
        this.priority = priority;
        this.limit = limit;
    }

    public int getPriority() {
        return priority;
    }

    public ActivationColor getLimit() {
        return limit;
    }
}
