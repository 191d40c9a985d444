/*
 * Holds one string in memory, in encrypted form, for as long as the lock settings allow. store
 * encrypts it through AbstractKeyManager and starts or resets an idle timer, retrieve decrypts it,
 * and clear wipes it. All state is static and shared by every caller, and every public method
 * except stopTimeout is synchronized on the class. The timer is a TimeoutThread bound to a
 * throwaway instance that reads the configured lock timeout; it polls once a second and clears the
 * data when no reset arrives within that timeout.
 */
package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.utils.SecretCodec;

public class SecureSessionStore {
    private final int timeoutSeconds;
    private static byte[] encryptedData;
    private static TimeoutThread timeoutThread;
    
    private SecureSessionStore() {
        this.timeoutSeconds = ConfigurationManager.getActiveConfig().getAppSettings().getLockSettings().getLockTimeout();
    }
    
    public synchronized static boolean isActive() {
        return SecureSessionStore.encryptedData != null;
    }
    
    /**
     * Zero-fills the array before dropping it, so the ciphertext does not stay in the old buffer.
     * With nothing stored, it does nothing.
     */
    public synchronized static void clear() {
        if (SecureSessionStore.encryptedData != null) {
            for (int i = 0; i < SecureSessionStore.encryptedData.length; ++i) {
                SecureSessionStore.encryptedData[i] = 0;
            }
            SecureSessionStore.encryptedData = null;
            SecureSessionStore.timeoutThread = null;
        }
    }
    
    /**
     * A null value is stored as "". When locking is disabled nothing is stored and any earlier
     * value stays.
     */
    public synchronized static void store(String value) throws CodedException {
        if (value == null) {
            value = "";
        }
        if (ConfigurationManager.getActiveConfig().getAppSettings().getLockSettings().getLockEnabled()) {
            SecureSessionStore.encryptedData = AbstractKeyManager.getInstance().encryptData(value.getBytes(), SecretCodec.process("C50E65F6CC1AE23F293A40B956F8FD59", "2EB93A24A3C22DF7C6FDFD376E2FCD3315DB0EB38C1297E44BF36850B52F770134619F53CB32E4C7EE023FA0A9EA449CFD6FB4F5B4A4F13AF2E676512AC6CF6E"), (byte)3);
            restartTimeout();
        }
    }
    
    /**
     * Returns "" when nothing is held, whether it was never stored or was cleared by the timer.
     * Otherwise it decrypts with the same key and mode as store and turns the bytes back into text
     * with the platform default charset, matching the getBytes call in store.
     */
    public synchronized static String retrieve() throws CodedException {
        String value;
        if (SecureSessionStore.encryptedData == null) {
            value = "";
        } else {
            final byte[] decrypted = AbstractKeyManager.getInstance().decryptData(SecureSessionStore.encryptedData, SecretCodec.process("C50E65F6CC1AE23F293A40B956F8FD59", "2EB93A24A3C22DF7C6FDFD376E2FCD3315DB0EB38C1297E44BF36850B52F770134619F53CB32E4C7EE023FA0A9EA449CFD6FB4F5B4A4F13AF2E676512AC6CF6E"), (byte)3);
            value = new String(decrypted);
        }
        return value;
    }
    
    /**
     * Resets a running timer, or starts a new one when none is alive, but only while locking is on
     * and data is held.
     */
    public synchronized static void restartTimeout() {
        if (ConfigurationManager.getActiveConfig() != null && ConfigurationManager.getActiveConfig().getAppSettings().getLockSettings().getLockEnabled() && SecureSessionStore.encryptedData != null) {
            if (SecureSessionStore.timeoutThread != null && SecureSessionStore.timeoutThread.isAlive()) {
                SecureSessionStore.timeoutThread.reset();
            }
            else {
                (SecureSessionStore.timeoutThread = new SecureSessionStore().new TimeoutThread()).start();
            }
        }
    }
    
    /**
     * Only flags the thread as cancelled and forgets it. The thread sees the flag after its
     * current one-second sleep and exits without clearing.
     */
    public static void stopTimeout() {
        if (SecureSessionStore.timeoutThread != null) {
            SecureSessionStore.timeoutThread.interrupt();
            SecureSessionStore.timeoutThread = null;
        }
    }
    
    private final class TimeoutThread extends Thread
    {
        private volatile long lastActivity;
        private volatile boolean cancelled;
        
        public TimeoutThread() {
            this.cancelled = false;
            this.reset();
        }
        
        public void reset() {
            this.lastActivity = System.currentTimeMillis();
        }
        
        @Override
        public void run() {
            try {
                // Compares whole seconds since the last reset. With a 60-second timeout the loop
                // ends once 60 full seconds have passed, at most about a second late.
                while ((System.currentTimeMillis() - this.lastActivity) / 1000L < SecureSessionStore.this.timeoutSeconds && !this.cancelled) {
                    sleep(1000L);
                }
                if (!this.cancelled) {
                    SecureSessionStore.clear();
                }
            }
            catch (InterruptedException ex) {
                if (!this.cancelled) {
                    SecureSessionStore.clear();
                }
            }
        }
        
        @Override
        public void interrupt() {
            this.cancelled = true;
        }
    }
}
