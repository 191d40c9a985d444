package com.cyvevex.dp4mobile.common.core.dialogs.items;

import com.cyvevex.dp4mobile.common.core.data.model.EntryTemplate;

/**
 * Holds a name and an entry template as passed; neither is checked for null.
 */
public class NamedEntry implements ResponseItem {

    private String name;

    private EntryTemplate template;

    public NamedEntry(String name, EntryTemplate template) {
        this.name = name;
        this.template = template;
    }

    public String getName() {
        return name;
    }

    public EntryTemplate getTemplate() {
        return template;
    }
}
