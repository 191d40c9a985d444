package com.cyvevex.dp4mobile.common.core.dialogs.items;

import com.cyvevex.dp4mobile.common.config.model.base.TextStyle;

/**
 * Holds a name and an entry template as passed; neither is checked for null.
 */
public class NamedEntry implements ResponseItem {

    private String name;

    private TextStyle template;

    public NamedEntry(String name, TextStyle template) {
        this.name = name;
        this.template = template;
    }

    public String getName() {
        return name;
    }

    public TextStyle getTemplate() {
        return template;
    }
}
