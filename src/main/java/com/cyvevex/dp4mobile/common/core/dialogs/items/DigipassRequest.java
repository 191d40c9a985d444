package com.cyvevex.dp4mobile.common.core.dialogs.items;

import com.cyvevex.dp4mobile.common.config.model.base.LocalizedText;
import com.cyvevex.dp4mobile.common.config.model.base.ItemStyle;

public class DigipassRequest implements ResponseItem {

    private final String title;

    private final LocalizedText account;

    private final String code;

    private final LocalizedText session;

    public DigipassRequest(String title, LocalizedText account, String code, ItemStyle entry, String sessionText) {
        this.title = title;
        this.account = account;
        this.code = code;
        // A fresh label is built from sessionText and styled like entry, so a null entry throws
        // NullPointerException here.
        this.session = new LocalizedText(sessionText);
        session.setStyle(entry.getStyle());
    }

    public String getTitle() {
        return title;
    }

    public LocalizedText getAccount() {
        return account;
    }

    public String getCode() {
        return code;
    }

    public LocalizedText getSession() {
        return session;
    }
}
