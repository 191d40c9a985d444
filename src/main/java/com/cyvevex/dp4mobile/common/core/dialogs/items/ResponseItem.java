package com.cyvevex.dp4mobile.common.core.dialogs.items;

/**
 * Marker interface for the data objects of this package.
 */
public interface ResponseItem {
}
