package com.cyvevex.dp4mobile.common.core.dialogs.items;

import com.cyvevex.dp4mobile.common.core.data.model.DisplaySetting;
import com.cyvevex.dp4mobile.common.core.data.model.Label;

public class QualifiedItem extends TextBinding {

    private final int priority;

    private final DisplaySetting limit;

    /**
     * A TextBinding without text plus a priority and a display limit; hasText() is always false.
     */
    public QualifiedItem(String name, Label reference, int priority, DisplaySetting limit) {
        super(name, reference);
        this.priority = priority;
        this.limit = limit;
    }

    public int getPriority() {
        return priority;
    }

    public DisplaySetting getLimit() {
        return limit;
    }
}
