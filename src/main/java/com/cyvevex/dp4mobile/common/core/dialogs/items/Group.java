/*
 * Pairs a heading TextBinding with a list of DevicePair rows; the list is kept by reference, so
 * later changes to it show through getItems().
 */
package com.cyvevex.dp4mobile.common.core.dialogs.items;

import java.util.List;

public class Group implements ResponseItem {

    private final TextBinding head;

    private final List<DevicePair> items;

    public Group(TextBinding head, List<DevicePair> items) {
        this.head = head;
        this.items = items;
    }

    public TextBinding getHead() {
        return head;
    }

    public List<DevicePair> getItems() {
        return items;
    }
}
