package com.cyvevex.dp4mobile.common.core.dialogs.items;

import com.cyvevex.dp4mobile.common.config.model.base.TextStyle;

/**
 * Holds a name and an entry style as passed; neither is checked for null.
 */
public class NamedEntry implements ResponseItem {

    private String name;

    private TextStyle style;

    public NamedEntry(String name, TextStyle style) {
        this.name = name;
        this.style = style;
    }

    public String getName() {
        return name;
    }

    public TextStyle getStyle() {
        return style;
    }
}
