package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * STAND-IN for the Firebase Realtime Database, which can't be reached here: the whole tree lives in
 * this process's memory, starting from the JSON file that the system property
 * firebase.database.json names (empty without it). Children are kept in key order. Listeners hear
 * what Firebase's do, on the main thread: a new child listener hears each child that is there,
 * a new value listener the value; after a write, its child events come first, then its value events.
 */
public class FirebaseDatabase {
    public static final String SEED_PROPERTY = "firebase.database.json";
    private static FirebaseDatabase instance;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    /** Each listener with the path it listens to. */
    private final Map<Object, String> listeners = new LinkedHashMap<>();
    /** Never changed in place: a write builds new maps along its path. */
    private Object root;
    private long lastPushTime;
    private int pushCounter;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase(System.getProperty(SEED_PROPERTY));
        }
        return instance;
    }

    private FirebaseDatabase(String seedFile) {
        if (seedFile != null) {
            try {
                String json = new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8);
                root = fromJson(new JSONObject(json));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("Can't read the database file " + seedFile, e);
            }
        }
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    /**
     * Only the path after the host counts: no host is contacted.
     */
    public DatabaseReference getReferenceFromUrl(String url) {
        return getReference().child(URI.create(url).getPath());
    }

    synchronized String nextPushKey() {
        long now = System.currentTimeMillis();
        if (now > lastPushTime) {
            lastPushTime = now;
            pushCounter = 0;
        } else {
            pushCounter++;
        }
        // A dash, 13 digits of milliseconds and a 5-digit counter, e.g. "-000000000123400001" for
        // a second push in the same millisecond; Firebase's push ids are 20 characters with a
        // random part.
        return String.format(Locale.US, "-%013d%05d", lastPushTime, pushCounter);
    }

    synchronized void write(String path, Object value) {
        Object before = root;
        root = with(root, names(path), 0, normalize(value));
        dispatch(before, false, listeners);
    }

    synchronized void listen(String path, Object listener) {
        // Keyed by listener, so adding one listener at a second path moves it there, whereas
        // Firebase keeps both registrations.
        listeners.put(listener, path);
        dispatch(null, true, Collections.singletonMap(listener, path));
    }

    synchronized void forget(Object listener) {
        listeners.remove(listener);
    }

    private void dispatch(Object before, boolean initial, Map<Object, String> targets) {
        List<Runnable> childEvents = new ArrayList<>();
        List<Runnable> valueEvents = new ArrayList<>();
        for (Map.Entry<Object, String> target : targets.entrySet()) {
            String path = target.getValue();
            Object old = at(before, path);
            Object now = at(root, path);
            if (target.getKey() instanceof ValueEventListener) {
                ValueEventListener listener = (ValueEventListener) target.getKey();
                if (initial || !Objects.equals(old, now)) {
                    DataSnapshot snapshot = new DataSnapshot(now);
                    valueEvents.add(() -> listener.onDataChange(snapshot));
                }
                continue;
            }
            ChildEventListener listener = (ChildEventListener) target.getKey();
            Map<String, Object> oldChildren = children(old);
            Map<String, Object> newChildren = children(now);
            for (Map.Entry<String, Object> child : oldChildren.entrySet()) {
                if (!newChildren.containsKey(child.getKey())) {
                    DataSnapshot snapshot = new DataSnapshot(child.getValue());
                    childEvents.add(() -> listener.onChildRemoved(snapshot));
                }
            }
            for (Map.Entry<String, Object> child : newChildren.entrySet()) {
                Object was = oldChildren.get(child.getKey());
                // previousChildName is always null here, and onChildMoved never fires; Firebase
                // passes the preceding sibling's key.
                DataSnapshot snapshot = new DataSnapshot(child.getValue());
                if (was == null) {
                    childEvents.add(() -> listener.onChildAdded(snapshot, null));
                } else if (!was.equals(child.getValue())) {
                    childEvents.add(() -> listener.onChildChanged(snapshot, null));
                }
            }
        }
        for (Runnable event : childEvents) {
            mainThread.post(event);
        }
        for (Runnable event : valueEvents) {
            mainThread.post(event);
        }
    }

    private static String[] names(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    private static Object at(Object node, String path) {
        for (String name : names(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(name) : null;
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.<String, Object>emptyMap();
    }

    /**
     * A copy of node with value at names[i..]; empty maps are dropped as Firebase drops them.
     */
    private static Object with(Object node, String[] names, int i, Object value) {
        if (i == names.length) {
            return value;
        }
        Map<String, Object> copy = new TreeMap<>(children(node));
        Object child = with(copy.get(names[i]), names, i + 1, value);
        if (child == null) {
            copy.remove(names[i]);
        } else {
            copy.put(names[i], child);
        }
        return copy.isEmpty() ? null : copy;
    }

    private static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        Map<String, Object> map = new TreeMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                putIfNotNull(map, String.valueOf(entry.getKey()), normalize(entry.getValue()));
            }
        } else {
            // A List or array has no public fields and so is stored as nothing, deleting the path;
            // Firebase stores a List under keys 0, 1, 2.
            try {
                // Public fields only; Firebase also reads public getters.
                for (Field field : value.getClass().getFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) {
                        putIfNotNull(map, field.getName(), normalize(field.get(value)));
                    }
                }
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void putIfNotNull(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    private static Object fromJson(Object json) {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new TreeMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                putIfNotNull(map, key, fromJson(object.opt(key)));
            }
            return normalize(map);
        }
        // A JSON array is kept as its JSONArray, where Firebase imports index keys.
        return json == JSONObject.NULL ? null : json;
    }
}
