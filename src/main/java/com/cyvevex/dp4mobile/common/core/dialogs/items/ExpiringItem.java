/*
 * TextBinding with no name and no text, plus a timestamp stored as passed.
 */
package com.cyvevex.dp4mobile.common.core.dialogs.items;

import com.cyvevex.dp4mobile.common.config.model.base.LocalizedText;

public class ExpiringItem extends TextBinding {

    private final long timestamp;

    public ExpiringItem(LocalizedText reference, long timestamp) {
        super(null, reference);
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Every instance reports the fixed input id 10.
     */
    public int getInputId() {
        return 10;
    }
}
