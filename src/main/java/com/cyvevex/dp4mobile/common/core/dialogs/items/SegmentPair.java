package com.cyvevex.dp4mobile.common.core.dialogs.items;

import com.cyvevex.dp4mobile.common.config.model.base.LocalizedText;

/**
 * Pairs a source and a target segment with their indexes; nothing is checked, so nulls and any
 * index values are kept as passed.
 */
public class SegmentPair implements ResponseItem {

    private final LocalizedText source;

    private final int sourceIndex;

    private final LocalizedText target;

    private final int targetIndex;

    public SegmentPair(LocalizedText source, int sourceIndex, LocalizedText target, int targetIndex) {
        this.source = source;
        this.sourceIndex = sourceIndex;
        this.target = target;
        this.targetIndex = targetIndex;
    }

    public LocalizedText getSource() {
        return source;
    }

    public int getSourceIndex() {
        return sourceIndex;
    }

    public LocalizedText getTarget() {
        return target;
    }

    public int getTargetIndex() {
        return targetIndex;
    }
}
