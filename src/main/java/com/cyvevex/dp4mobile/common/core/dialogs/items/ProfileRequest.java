package com.cyvevex.dp4mobile.common.core.dialogs.items;

import com.cyvevex.dp4mobile.common.core.data.model.ProfileEntry;

public class ProfileRequest extends BaseRequest {

    private final ProfileEntry entry;

    private final boolean strict;

    private final boolean reverse;

    public ProfileRequest(ProfileEntry entry, int timeout, boolean strict, boolean reverse) {
        // BaseRequest reads the active manager's colour and display settings at this point.
        super(timeout);
        this.entry = entry;
        this.strict = strict;
        this.reverse = reverse;
    }

    /**
     * Shorter forms default strict and reverse to false.
     */
    public ProfileRequest(ProfileEntry entry, int timeout, boolean strict) {
        this(entry, timeout, strict, false);
    }

    public ProfileRequest(ProfileEntry entry, int timeout) {
        this(entry, timeout, false);
    }

    public ProfileEntry getEntry() {
        return entry;
    }

    public boolean isStrict() {
        return strict;
    }
}
