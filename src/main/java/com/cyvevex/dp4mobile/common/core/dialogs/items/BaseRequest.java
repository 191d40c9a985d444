package com.cyvevex.dp4mobile.common.core.dialogs.items;

import com.cyvevex.dp4mobile.common.config.model.base.ColorScheme;
import com.cyvevex.dp4mobile.common.config.model.base.ActivationColor;
import com.cyvevex.dp4mobile.common.managers.ConfigurationManager;

/**
 * Base for requests; takes the current button and background colours from the active manager
 * when it is created.
 */
public abstract class BaseRequest implements ResponseItem {

    /**
     * The command id is stored unchecked; zero and negative values are kept.
     */
    private final int commandId;

    private final ColorScheme buttonColor;

    private final ActivationColor backgroundColor;

    public BaseRequest(int commandId) {
        this.commandId = commandId;
        // The active configuration is looked up once per setting; each request keeps the colours
        // that were current at construction.
        this.buttonColor = ConfigurationManager.getActiveConfig().getAppSettings().getBranding().getFont();
        this.backgroundColor = ConfigurationManager.getActiveConfig().getAppSettings().getBranding().getBackgroundColor();
    }

    public int getCommandId() {
        return commandId;
    }

    public ColorScheme getButtonColor() {
        return buttonColor;
    }

    public ActivationColor getBackgroundColor() {
        return backgroundColor;
    }
}
