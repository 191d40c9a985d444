package com.cyvevex.dp4mobile.common.core.dialogs.items;

import com.cyvevex.dp4mobile.common.core.data.model.Label;
import com.cyvevex.dp4mobile.common.core.data.model.LabelStyle;

public class DigipassRequest implements ResponseItem {

    private final String title;

    private final Label account;

    private final String code;

    private final Label session;

    public DigipassRequest(String title, Label account, String code, LabelStyle entry, String sessionText) {
        this.title = title;
        this.account = account;
        this.code = code;
        // A fresh label is built from sessionText and styled like entry, so a null entry throws
        // NullPointerException here.
        this.session = new Label(sessionText);
        session.setStyle(entry.getStyle());
    }

    public String getTitle() {
        return title;
    }

    public Label getAccount() {
        return account;
    }

    public String getCode() {
        return code;
    }

    public Label getSession() {
        return session;
    }
}
