/*
 * Collects the settings for one screen layout: text parts such as title, header and footer,
 * numeric screen and scan ids, display flags, colors and a font scheme, plus a list of response
 * items and at most two commands. Callers fill it through the setters and the add methods, and
 * readers take the values back through the getters. The two lists are created lazily, so a
 * descriptor with nothing added returns null from getItems and getCommands rather than an empty
 * list.
 */
package com.cyvevex.dp4mobile.common.dialogs;

import com.cyvevex.dp4mobile.common.config.model.base.ActivationColor;
import com.cyvevex.dp4mobile.common.config.model.base.ColorScheme;
import com.cyvevex.dp4mobile.common.core.dialogs.items.ResponseItem;
import com.cyvevex.dp4mobile.common.core.dialogs.items.ValueWithFlag;

import java.util.ArrayList;
import java.util.List;

public class LayoutDescriptor {
    private String imageScaling;
    private String tag;
    private String title;
    private String footer;
    private String header;

    /**
     * Both ints are 0 until set, and neither setter checks the range of the value it stores.
     */
    private int screenId;
    private int scanType;

    /**
     * The flags default to false and are stored as given, with no checks.
     */
    private boolean distributed;
    private boolean scanner;
    private boolean modal;

    private ActivationColor textColor;
    private ColorScheme font;
    private ActivationColor backgroundColor;

    /**
     * Both lists stay null until the first add call; the getters hand out the live list, so
     * changes made through a returned list change this descriptor.
     */
    private List<ResponseItem> items;
    private List<ValueWithFlag> commands;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<ValueWithFlag> getCommands() {
        return commands;
    }

    /**
     * Allows at most two commands: the first two calls append, and a third throws
     * IllegalStateException before adding, so the list keeps its two entries. Null is not rejected
     * and counts toward the limit.
     */
    public void addCommand(ValueWithFlag command) {
        if (commands == null) {
            commands = new ArrayList<>();
        }
        if (commands.size() == 2) {
            throw new IllegalStateException("too many command added inside descriptor");
        }
        commands.add(command);
    }

    public List<ResponseItem> getItems() {
        return items;
    }

    /**
     * Unlike addCommand there is no size limit; items keep the order in which they were added, and
     * duplicates or nulls are appended as given.
     */
    public void addItem(ResponseItem item) {
        if (items == null) {
            items = new ArrayList<>();
        }
        items.add(item);
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public int getScreenId() {
        return screenId;
    }

    public void setScreenId(int screenId) {
        this.screenId = screenId;
    }

    public boolean isDistributed() {
        return distributed;
    }

    public void setDistributed(boolean distributed) {
        this.distributed = distributed;
    }

    public boolean isScanner() {
        return scanner;
    }

    public void setScanner(boolean scanner) {
        this.scanner = scanner;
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

    public String getImageScaling() {
        return imageScaling;
    }

    public void setImageScaling(String imageScaling) {
        this.imageScaling = imageScaling;
    }

    public String getFooter() {
        return footer;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public boolean isModal() {
        return modal;
    }

    public void setModal(boolean modal) {
        this.modal = modal;
    }

    public int getScanType() {
        return scanType;
    }

    public void setScanType(int scanType) {
        this.scanType = scanType;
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
