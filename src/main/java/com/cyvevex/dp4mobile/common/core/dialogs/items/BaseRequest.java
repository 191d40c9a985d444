package com.cyvevex.dp4mobile.common.core.dialogs.items;

import com.cyvevex.dp4mobile.common.core.data.model.ColorSetting;
import com.cyvevex.dp4mobile.common.core.data.model.DisplaySetting;
import com.cyvevex.dp4mobile.common.managers.ConfigurationManager;

/**
 * Base for requests; takes the current color and display settings from the active manager
 * when it is created.
 */
public abstract class BaseRequest implements ResponseItem {

    /**
     * Timeout is stored unchecked; zero and negative values are kept.
     */
    private final int timeout;

    private final ColorSetting config;

    private final DisplaySetting settings;

    public BaseRequest(int timeout) {
        this.timeout = timeout;
        // The active configuration is looked up once per setting; each request keeps the settings
        // that were current at construction.
        this.config = ConfigurationManager.getActiveConfig().getConfiguration().getAppearance().getColorSetting();
        this.settings = ConfigurationManager.getActiveConfig().getConfiguration().getAppearance().getDisplaySetting();
    }

    public int getTimeout() {
        return timeout;
    }

    public ColorSetting getConfig() {
        return config;
    }

    public DisplaySetting getSettings() {
        return settings;
    }
}
