package com.cyvevex.dp4mobile.common.dialogs;

import com.cyvevex.dp4mobile.common.config.model.base.ActivationColor;
import com.cyvevex.dp4mobile.common.config.model.base.ColorScheme;
import com.cyvevex.dp4mobile.common.core.dialogs.items.ResponseItem;
import com.cyvevex.dp4mobile.common.core.dialogs.items.ValueWithFlag;

import java.util.ArrayList;
import java.util.List;

/**
 * Mutable dialog layout. The item and command lists stay null until the first add, so their
 * getters may return null.
 */
public class LayoutDescriptor {
    private String iconPath;
    private String tag;
    private String title;
    private String summary;
    private String caption;

    /**
     * Both default to 0 and the setters accept any value.
     */
    private int priority;
    private int duration;

    /**
     * All three flags default to false.
     */
    private boolean cancelable;
    private boolean scrollable;
    private boolean modal;

    private ActivationColor textColor;
    private ColorScheme font;
    private ActivationColor backgroundColor;

    private List<ResponseItem> items;
    private List<ValueWithFlag> commands;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns the stored list itself, or null if addCommand was never called.
     */
    public List<ValueWithFlag> getCommands() {
        return commands;
    }

    public void addCommand(ValueWithFlag command) {
        if (commands == null) {
            commands = new ArrayList<>();
        }
        // At most two commands: a third add throws IllegalStateException and leaves the list at
        // two.
        if (commands.size() == 2) {
            throw new IllegalStateException("too many command added inside descriptor");
        }
        commands.add(command);
    }

    public List<ResponseItem> getItems() {
        return items;
    }

    public void addItem(ResponseItem item) {
        if (items == null) {
            items = new ArrayList<>();
        }
        // Items have no limit, unlike commands.
        items.add(item);
    }

    public String getCaption() {
        return caption;
    }

    public void setHeader(String caption) {
        this.caption = caption;
    }

    public int getPriority() {
        return priority;
    }

    public void setScreenId(int priority) {
        this.priority = priority;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public void setCancelable(boolean enableCancelable) {
        this.cancelable = enableCancelable;
    }

    public boolean isScrollable() {
        return scrollable;
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public ActivationColor getTextColor() {
        return textColor;
    }

    public void setTextColor(ActivationColor textColor) {
        this.textColor = textColor;
    }

    public ColorScheme getFont() {
        return font;
    }

    public void setFont(ColorScheme font) {
        this.font = font;
    }

    public ActivationColor getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(ActivationColor backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public String getSummary() {
        return summary;
    }

    public void setFooter(String summary) {
        this.summary = summary;
    }

    public boolean isModal() {
        return modal;
    }

    public void setModal(boolean modal) {
        this.modal = modal;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Kept with the layout; the renderer does not read these.
     */
    private boolean secure;
    private ColorScheme buttonStyle;
    private ActivationColor statusBarColor;
    private boolean actionOnly;
    private int nextActionId;

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public void setButtonStyle(ColorScheme buttonStyle) {
        this.buttonStyle = buttonStyle;
    }

    public void setStatusBarColor(ActivationColor statusBarColor) {
        this.statusBarColor = statusBarColor;
    }

    public void setActionOnly(boolean actionOnly) {
        this.actionOnly = actionOnly;
    }

    public void setNextActionId(int nextActionId) {
        this.nextActionId = nextActionId;
    }
}
