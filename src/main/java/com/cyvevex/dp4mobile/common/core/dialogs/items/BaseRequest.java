package com.cyvevex.dp4mobile.common.core.dialogs.items;

import com.cyvevex.dp4mobile.common.config.model.base.ColorScheme;
import com.cyvevex.dp4mobile.common.config.model.base.ActivationColor;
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

    private final ColorScheme config;

    private final ActivationColor settings;

    public BaseRequest(int timeout) {
        this.timeout = timeout;
        // The active configuration is looked up once per setting; each request keeps the settings
        // that were current at construction.
        this.config = ConfigurationManager.getActiveConfig().getAppSettings().getBranding().getFont();
        this.settings = ConfigurationManager.getActiveConfig().getAppSettings().getBranding().getBackgroundColor();
    }

    public int getTimeout() {
        return timeout;
    }

    public ColorScheme getConfig() {
        return config;
    }

    public ActivationColor getSettings() {
        return settings;
    }
}
