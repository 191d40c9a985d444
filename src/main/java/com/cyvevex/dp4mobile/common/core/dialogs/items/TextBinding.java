/*
 * Binds a name and a reference text to an optional literal text; hasText records at construction
 * whether that text was non-null.
 */
package com.cyvevex.dp4mobile.common.core.dialogs.items;

import com.cyvevex.dp4mobile.common.config.model.base.LocalizedText;

public class TextBinding implements ResponseItem {

    private final String name;

    private final LocalizedText reference;

    private final boolean hasText;

    private final String text;

    public TextBinding(String name, LocalizedText reference, String text) {
        this.name = name;
        this.reference = reference;
        // hasText is fixed from text != null, so an empty string still counts as having text; the
        // two-argument constructor passes null and yields false.
        this.hasText = text != null;
        this.text = text;
    }

    public TextBinding(String name, LocalizedText reference) {
        this(name, reference, null);
    }

    public String getName() {
        return name;
    }

    public LocalizedText getReference() {
        return reference;
    }

    public boolean hasText() {
        return hasText;
    }

    public String getText() {
        return text;
    }
}
