package com.cyvevex.dp4mobile.common.managers.task;

import com.cyvevex.dp4mobile.common.listeners.OperationListener;
import com.cyvevex.dp4mobile.common.managers.AbstractGeolocationManager;
import com.cyvevex.dp4mobile.common.managers.FlowManager;
import com.cyvevex.dp4mobile.common.managers.SecureSessionStore;

public class WaitForLocationTask extends ErrorHandlingTask {

    public WaitForLocationTask(OperationListener listener) {
        this.listener = listener;
    }

    @Override
    protected void doInBackground() {
        AbstractGeolocationManager geo = AbstractGeolocationManager.getInstance();
        // Polls every 500 ms while the status is STATUS_WAITING, restarting the session timeout on each pass.
        // Interrupts are ignored, so only a status change ends the loop.
        while (geo.getStatus() == AbstractGeolocationManager.STATUS_WAITING) {
            try {
                SecureSessionStore.restartTimeout();
                synchronized (this) {
                    this.wait(500L);
                }
            } catch (InterruptedException e) {
                // Ignore
            }
        }
    }

    @Override
    protected void processResult() {
        // Runs once the status is no longer STATUS_WAITING.
        FlowManager.getInstance().getCurrentStep().restart();
    }
}
