package com.cyvevex.dp4mobile.common.core.dialogs.items;

import com.cyvevex.dp4mobile.common.config.model.base.LocalizedText;

/**
 * Pairs a source and a target button label with their command ids; nothing is checked, so nulls and any
 * ids are kept as passed.
 */
public class SegmentPair implements ResponseItem {

    private final LocalizedText source;

    private final int sourceCommandId;

    private final LocalizedText target;

    private final int targetCommandId;

    public SegmentPair(LocalizedText source, int sourceCommandId, LocalizedText target, int targetCommandId) {
        this.source = source;
        this.sourceCommandId = sourceCommandId;
        this.target = target;
        this.targetCommandId = targetCommandId;
    }

    public LocalizedText getSource() {
        return source;
    }

    public int getSourceCommandId() {
        return sourceCommandId;
    }

    public LocalizedText getTarget() {
        return target;
    }

    public int getTargetCommandId() {
        return targetCommandId;
    }
}
