/*
 * Request carrying a value model and a strict flag on top of BaseRequest's command id and colours.
 */
package com.cyvevex.dp4mobile.common.core.dialogs.items;

import com.cyvevex.dp4mobile.common.config.model.base.ValueModel;

public class ProfileRequest extends BaseRequest {

    private final ValueModel entry;

    private final boolean strict;

    private final boolean reverse;

    public ProfileRequest(ValueModel entry, int commandId, boolean strict, boolean reverse) {
        // BaseRequest reads the active manager's button and background colours at this point.
        super(commandId);
        this.entry = entry;
        this.strict = strict;
        this.reverse = reverse;
    }

    /**
     * The shorter constructors chain down to the four-argument one, defaulting reverse and then
     * strict to false.
     */
    public ProfileRequest(ValueModel entry, int commandId, boolean strict) {
        this(entry, commandId, strict, false);
    }

    public ProfileRequest(ValueModel entry, int commandId) {
        this(entry, commandId, false);
    }

    public ValueModel getEntry() {
        return entry;
    }

    public boolean isStrict() {
        return strict;
    }
}
