/*
 * Immutable request item holding a title, a label, a code and a value text; the value is a new
 * LocalizedText built from the given string and given the style of the passed ItemStyle.
 */
package com.cyvevex.dp4mobile.common.core.dialogs.items;

import com.cyvevex.dp4mobile.common.config.model.base.LocalizedText;
import com.cyvevex.dp4mobile.common.config.model.base.ItemStyle;

public class DigipassRequest implements ResponseItem {

    private final String title;

    private final LocalizedText label;

    private final String code;

    private final LocalizedText value;

    public DigipassRequest(String title, LocalizedText label, String code, ItemStyle entry, String valueText) {
        this.title = title;
        this.label = label;
        this.code = code;
        // A fresh label is built from valueText and styled like entry, so a null entry throws
        // NullPointerException here.
        this.value = new LocalizedText(valueText);
        // setStyle takes whatever entry.getStyle() returns at this moment; entry itself is not
        // kept.
        value.setStyle(entry.getStyle());
    }

    public String getTitle() {
        return title;
    }

    public LocalizedText getLabel() {
        return label;
    }

    public String getCode() {
        return code;
    }

    public LocalizedText getValue() {
        return value;
    }
}
