/*
 * Keeps the colour setting that the given ThemeHolder returns at construction; it is read once,
 * and a null holder throws NullPointerException.
 */
package com.cyvevex.dp4mobile.common.core.dialogs.items;

import com.cyvevex.dp4mobile.common.c.a.screens.ThemeHolder;
import com.cyvevex.dp4mobile.common.config.model.base.ColorScheme;

public class ResultWrapper implements ResponseItem {

    private final ColorScheme color;

    public ResultWrapper(ThemeHolder holder) {
        this.color = holder.getColorSetting();
    }

    public ColorScheme getColor() {
        return color;
    }
}
