/*
 * Callbacks an operation drives: it reports responses as an ErrorState, requests with a Template,
 * messages, progress by screen number, completion with a LayoutDescriptor, view closing and
 * finish, and asks for its state and for code messages.
 */
package com.cyvevex.dp4mobile.common.listeners;

import com.cyvevex.dp4mobile.common.dialogs.LayoutDescriptor;
import com.cyvevex.dp4mobile.common.core.dialogs.items.ErrorState;
import com.cyvevex.dp4mobile.common.core.dialogs.items.Template;

public interface OperationListener {

    public void onResponse(ErrorState errorState);

    public void onRequest(Template template);

    public void onMessage(String message);

    public void onCompletion(LayoutDescriptor view);

    public void closeView();

    public void onProgress(int screen);

    public void onFinish();

    public int getState();

    public String getMessageForCode(int code);
}
