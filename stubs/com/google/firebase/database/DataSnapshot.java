package com.google.firebase.database;

import java.util.Map;

/**
 * STAND-IN for Firebase's DataSnapshot: a copy of one location's value as it was at an event.
 */
public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /**
     * A String, Boolean, Long, Double or Map of these; null where nothing is stored.
     */
    public Object getValue() {
        return value;
    }

    public DataSnapshot child(String path) {
        Object child = value;
        for (String name : path.split("/")) {
            child = child instanceof Map ? ((Map<?, ?>) child).get(name) : null;
        }
        return new DataSnapshot(child);
    }
}
