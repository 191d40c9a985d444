package com.cyvevex.dp4mobile.common.core.dialogs.items;

import com.cyvevex.dp4mobile.common.core.data.holders.SettingHolder;
import com.cyvevex.dp4mobile.common.core.data.model.ColorSetting;

public class ResultWrapper implements ResponseItem {

    private final ColorSetting config;

    /**
     * Reads the colour setting from the holder once, at construction.
     */
    public ResultWrapper(SettingHolder holder) {
        this.config = holder.getColorSetting();
    }

    public ColorSetting getConfig() {
        return config;
    }
}
