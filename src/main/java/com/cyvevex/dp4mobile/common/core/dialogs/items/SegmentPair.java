package com.cyvevex.dp4mobile.common.core.dialogs.items;

import com.cyvevex.dp4mobile.common.core.data.model.Segment;

/**
 * Pairs a source and a target segment with their indexes; nothing is checked, so nulls and any
 * index values are kept as passed.
 */
public class SegmentPair implements ResponseItem {

    private final Segment source;

    private final int sourceIndex;

    private final Segment target;

    private final int targetIndex;

    public SegmentPair(Segment source, int sourceIndex, Segment target, int targetIndex) {
        this.source = source;
        this.sourceIndex = sourceIndex;
        this.target = target;
        this.targetIndex = targetIndex;
    }

    public Segment getSource() {
        return source;
    }

    public int getSourceIndex() {
        return sourceIndex;
    }

    public Segment getTarget() {
        return target;
    }

    public int getTargetIndex() {
        return targetIndex;
    }
}
