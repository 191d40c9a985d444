package com.cyvevex.digipass.mobile.android.views.helpers;

import android.view.View;
import android.widget.EditText;

/**
 * Marks rendered views with the flow's stable identifiers (screen id, command code, input id,
 * popup key, error detail or text binding name) as their view tag, so a view can be found again
 * by what it stands for: screens as "screen_N", commands as "command_N", list rows as "item_N",
 * input fields as "input_N" and their labels as "label_N"; string identifiers are used as they
 * are. A null view or identifier is left alone: dialog buttons and the message view may be
 * absent.
 */
public class ViewAlignment {

    public static void tagView(View view, int screenId) {
        tag(view, "screen_" + screenId);
    }

    public static void tagView(View view, String id) {
        tag(view, id);
    }

    public static void tagCommand(View view, int code) {
        tag(view, "command_" + code);
    }

    public static void tagCommand(View view, String id) {
        tag(view, id);
    }

    public static void tagMessage(View view, String detail) {
        tag(view, detail);
    }

    public static void tagList(View listView, String key) {
        tag(listView, key);
    }

    public static void tagButton(View button, int code) {
        tag(button, "command_" + code);
    }

    public static void tagInput(View view, int inputId) {
        tag(view, (view instanceof EditText ? "input_" : "label_") + inputId);
    }

    public static void tagText(View view, String name) {
        tag(view, name);
    }

    public static void tagRow(View row, int code) {
        tag(row, "item_" + code);
    }

    private static void tag(View view, String id) {
        if (view != null && id != null) {
            view.setTag(id);
        }
    }
}
