package com.cyvevex.dp4mobile.common.managers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class stores and retrieves context values, kept in a transient and a persistent list.
 */
public class ContextDataManager {

    /**
     * A holder class for a context value.
     */
    private static class ContextEntry {
        /**
         * Matching compares these fields with ==, which holds because Type, Origin and FlowStep
         * are all enums.
         */
        Object value;
        Type type;
        Origin origin;
        FlowStep step;

        /**
         * A constructor for a context entry.
         *
         * @param value The value of the entry.
         * @param type The type of the entry.
         */
        public ContextEntry(Object value, Type type) {
            // Defaults origin and step to UNDEFINED rather than null, so a lookup for a specific
            // origin skips these entries.
            this(value, type, Origin.UNDEFINED, FlowStep.UNDEFINED);
        }

        /**
         * A constructor for a context entry.
         *
         * @param value The value of the entry.
         * @param type The type of the entry.
         * @param origin The origin of the entry.
         */
        public ContextEntry(Object value, Type type, Origin origin) {
            this(value, type, origin, FlowStep.UNDEFINED);
        }

        /**
         * A constructor for a context entry.
         *
         * @param value The value of the entry.
         * @param type The type of the entry.
         * @param origin The origin of the entry.
         * @param step The flow step of the entry.
         */
        public ContextEntry(Object value, Type type, Origin origin, FlowStep step) {
            this.value = value;
            this.type = type;
            this.origin = origin;
            this.step = step;
        }
    }

    /**
     * Elements in the ContextData table are identified by their type...
     */
    public static enum Type {
        ACTION_INDEX, ACTIVATION_CODE, ACTIVATION_PASSWORD, AUTHORIZATION_CODE, CHALLENGE, CLIENT_NONCE, DATA_FIELDS, DSAPP_CLIENT_INITIAL_VECTOR, DSAPP_ENCRYPTED_SERVER_NONCE, ERC, USER_ID, REGISTRATION_ID, FULL_ACTIVATION_DATA, INSTANCE_ACTIVATION_MESSAGE, LICENSE_ACTIVATION_MESSAGE, PASSWORD, RESPONSE, SECURE_CHANNEL_MESSAGE, SELECTED_TRANSACTION, SERIAL_NUMBER, TRANSACTION_LIST, TRANSACTION_ACTION_ID, GEOLOCATION_STATUS_ACQUIRED
    }

    /**
     * ...their origin...
     */
    public static enum Origin {
        /**
         * UNDEFINED is a stored value, not a wildcard; lookups pass null to match any origin.
         */
        UNDEFINED, AUTOLAUNCH, UI, SCANNER, SERVER, NOTIFICATION
    }

    /**
     * ...and their flow step.
     */
    public static enum FlowStep {
        UNDEFINED, SIGNATURE_BACKUP
    }

    /**
     * Each list is guarded by its own monitor. Insertion order is kept and duplicates are allowed,
     * so lookups return the oldest match.
     */
    private static final List<ContextEntry> persistentEntries = new ArrayList<ContextEntry>();
    private static final List<ContextEntry> transientEntries = new ArrayList<ContextEntry>();

    /**
     * Stores a context value (but only if the value is not null).
     *
     * @param value The value to store.
     * @param type The purpose of the value.
     */
    public static void addContext(Object value, Type type) {
        synchronized (transientEntries) {
            // Null values are dropped, which keeps a null return from the lookups meaning that
            // nothing matched.
            if (value != null) {
                transientEntries.add(new ContextEntry(value, type));
            }
        }
    }

    /**
     * Stores a context value (but only if the value is not null).
     *
     * @param value The value to store.
     * @param type The purpose of the value.
     * @param origin The origin of the value.
     */
    public static void addContextWithOrigin(Object value, Type type, Origin origin) {
        synchronized (transientEntries) {
            if (value != null) {
                transientEntries.add(new ContextEntry(value, type, origin));
            }
        }
    }

    /**
     * Retrieves a transient context value. If there is more than one, returns the first one stored (or null if there is none).
     *
     * @param type The purpose of the value to retrieve.
     * @return The associated value, or null if the value does not exist.
     */
    public static Object getContext(Type type) {
        // Same as findContext with null origin and step, so entries of any origin or step match.
        return findContext(type, null, null);
    }

    /**
     * Retrieves a transient context value. If there is more than one, returns the first one stored (or null if there is none).
     *
     * @param type The purpose of the value to retrieve.
     * @param origin The origin.
     * @return The associated value, or null if the value does not exist.
     */
    public static Object getContextWithOrigin(Type type, Origin origin) {
        return findContext(type, origin, null);
    }

    /**
     * Retrieves a transient context value. If there is more than one, returns the first one stored (or null if there is none).
     *
     * @param type The purpose of the value to retrieve.
     * @param origin The origin.
     * @param step The step.
     * @return The associated value, or null if the value does not exist.
     */
    public static Object findContext(Type type, Origin origin, FlowStep step) {
        // A null type, origin or step acts as a wildcard, e.g. findContext(null, Origin.SERVER,
        // null) returns the oldest SERVER entry of any type.
        synchronized (transientEntries) {
            for (Iterator<ContextEntry> iterator = transientEntries.iterator(); iterator.hasNext();) {
                ContextEntry entry = iterator.next();
                boolean isTypeEquals = ((type == null) || (entry.type == type));
                boolean isOriginEquals = ((origin == null) || (entry.origin == origin));
                boolean isFlowStepEquals = ((step == null) || (entry.step == step));

                if (isTypeEquals && isOriginEquals && isFlowStepEquals) {
                    // The first match wins, so storing a second value of the same type does not
                    // replace the first; remove it beforehand.
                    return entry.value;
                }
            }
        }
        return null;
    }

    /**
     * Removes all transient context values.
     */
    public static void clearContexts() {
        synchronized (transientEntries) {
            transientEntries.clear();
        }
    }

    /**
     * Removes all transient context values identified with input Type.
     */
    public static void removeContext(Type type) {
        synchronized (transientEntries) {
            // A null type removes nothing, unlike the lookups where null matches everything.
            if (type != null) {
                for (Iterator<ContextEntry> iterator = transientEntries.iterator(); iterator.hasNext();) {
                    ContextEntry entry = iterator.next();
                    if (entry.type == type) {
                        // Iterator.remove deletes during the loop without a
                        // ConcurrentModificationException.
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Removes all transient context values identified with input Type and Origin.
     */
    public static void removeContextWithOrigin(Type type, Origin origin) {
        synchronized (transientEntries) {
            if (type != null) {
                for (Iterator<ContextEntry> iterator = transientEntries.iterator(); iterator.hasNext();) {
                    ContextEntry entry = iterator.next();
                    // origin is compared exactly here, so null matches only entries stored with a
                    // null origin.
                    if ((entry.type == type) && (entry.origin == origin)) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Stores a persistent context value (but only if the value is not null).
     *
     * @param value The value to store.
     * @param type The purpose of the value.
     */
    public static void addPersistentContext(Object value, Type type) {
        // The persistent list has its own lock, separate from the transient one.
        synchronized (persistentEntries) {
            if (value != null) {
                persistentEntries.add(new ContextEntry(value, type));
            }
        }
    }

    /**
     * Stores a persistent context value (but only if the value is not null).
     *
     * @param value The value to store.
     * @param type The purpose of the value.
     * @param origin The origin of the value.
     */
    public static void addPersistentContextWithOrigin(Object value, Type type, Origin origin) {
        synchronized (persistentEntries) {
            if (value != null) {
                persistentEntries.add(new ContextEntry(value, type, origin));
            }
        }
    }

    /**
     * Stores a persistent context value (but only if the value is not null).
     *
     * @param value The value to store.
     * @param type The purpose of the value.
     * @param origin The origin of the value.
     * @param step The flow step of the value.
     */
    public static void addPersistentContextWithStep(Object value, Type type, Origin origin, FlowStep step) {
        synchronized (persistentEntries) {
            if (value != null) {
                // Only this method stores a flow step; every other add leaves it UNDEFINED, so
                // transient lookups by step match UNDEFINED only.
                persistentEntries.add(new ContextEntry(value, type, origin, step));
            }
        }
    }

    /**
     * Retrieves a persistent context value. If there is more than one, returns the first one stored (or null if there is none).
     *
     * @param type The purpose of the value to retrieve.
     * @return The associated value, or null if the value does not exist.
     */
    public static Object getPersistentContext(Type type) {
        return findPersistentContext(type, null, null);
    }

    /**
     * Retrieves a persistent context value. If there is more than one, returns the first one stored (or null if there is none).
     *
     * @param type The purpose of the value to retrieve.
     * @param origin The origin.
     * @return The associated value, or null if the value does not exist.
     */
    public static Object getPersistentContextWithOrigin(Type type, Origin origin) {
        return findPersistentContext(type, origin, null);
    }

    /**
     * Retrieves a persistent context value. If there is more than one, returns the first one stored (or null if there is none).
     *
     * @param type The purpose of the value to retrieve.
     * @param origin The origin.
     * @param step The step.
     * @return The associated value, or null if the value does not exist.
     */
    public static Object findPersistentContext(Type type, Origin origin, FlowStep step) {
        synchronized (persistentEntries) {
            for (Iterator<ContextEntry> iterator = persistentEntries.iterator(); iterator.hasNext();) {
                ContextEntry entry = iterator.next();
                boolean isTypeEquals = ((type == null) || (entry.type == type));
                boolean isOriginEquals = ((origin == null) || (entry.origin == origin));
                boolean isFlowStepEquals = ((step == null) || (entry.step == step));

                if (isTypeEquals && isOriginEquals && isFlowStepEquals) {
                    return entry.value;
                }
            }
        }
        return null;
    }

    /**
     * Retrieves a persistent context value from a set of possible origins.
     *
     * @param type The purpose of the value to retrieve.
     * @param origins a list of possible origins.
     * @return The associated value, or null if no value exist.
     */
    public static Object getContextFromOrigins(Type type, Origin[] origins) {
        // Origins are tried in array order, so an earlier origin wins; only the persistent list is
        // searched, and each try takes the lock separately. A null element matches any origin.
        for (int i = 0; i < origins.length; i++) {
            Object value = findPersistentContext(type, origins[i], null);
            if (value != null) {
                return value;
            }
        }

        return null;
    }

    /**
     * Removes all persistent context values identified with input Type.
     */
    public static void removePersistentContext(Type type) {
        synchronized (persistentEntries) {
            if (type != null) {
                for (Iterator<ContextEntry> iterator = persistentEntries.iterator(); iterator.hasNext();) {
                    ContextEntry entry = iterator.next();
                    if (entry.type == type) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Removes all persistent context values.
     */
    public static void clearPersistentContexts() {
        synchronized (persistentEntries) {
            persistentEntries.clear();
        }
    }

    /**
     * Removes all context values (both persistent and transient).
     */
    public static void clearAllContexts() {
        // Each list is cleared under its own lock, so a reader can run between the two clears and
        // see persistent entries gone while transient ones remain.
        clearPersistentContexts();
        clearContexts();
    }

    public static void reset() {
    }

}
