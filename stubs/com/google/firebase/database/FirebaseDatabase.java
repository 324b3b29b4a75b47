// Stand-in for Firebase Realtime Database's FirebaseDatabase (Firebase is not served here): a
// local store kept in one JSON file, at the path the system property firebase.database.file gives
// (default: java.io.tmpdir/firebase-database.json). A store whose file is absent starts from the
// data shipped beside this code (stubs/firebase-database.json, on the class path). Every read and
// write goes to the file, so a test may prepare or inspect it directly.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private final Object lock = new Object();
    private final List<Registration> registrations = new ArrayList<>();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        // Always this one local store; the real getInstance fails unless a default FirebaseApp has
        // been initialized.
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, DatabaseReference.normalize(path));
    }

    // ---- listeners: every delivery is posted to the main thread ----

    void addListener(String path, ValueEventListener listener) {
        Registration registration = new Registration(path, listener);
        synchronized (lock) {
            registrations.add(registration);
        }
        deliver(registration);
    }

    void removeListener(String path, ValueEventListener listener) {
        synchronized (lock) {
            Iterator<Registration> it = registrations.iterator();
            while (it.hasNext()) {
                Registration r = it.next();
                if (r.listener == listener && r.path.equals(path)) {
                    it.remove();
                }
            }
        }
    }

    private void deliver(final Registration registration) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // A listener removed before its turn hears nothing.
                    if (!registrations.contains(registration)) {
                        return;
                    }
                }
                Object value;
                try {
                    value = read(registration.path);
                } catch (IOException | JSONException e) {
                    registration.listener.onCancelled(new DatabaseError(String.valueOf(e.getMessage())));
                    return;
                }
                registration.listener.onDataChange(new DataSnapshot(value));
            }
        });
    }

    // ---- the store ----

    Object read(String path) throws IOException, JSONException {
        synchronized (lock) {
            Object node = load();
            if (!path.isEmpty()) {
                for (String key : path.split("/")) {
                    node = node instanceof JSONObject ? ((JSONObject) node).opt(key) : null;
                }
            }
            return fromJson(node);
        }
    }

    void write(String path, Object value) throws IOException, JSONException {
        List<Registration> affected = new ArrayList<>();
        synchronized (lock) {
            Object json = toJson(value);
            JSONObject root;
            if (path.isEmpty()) {
                // A non-object value written at the root leaves the store empty here, where the
                // real database keeps that value at the root.
                root = json instanceof JSONObject ? (JSONObject) json : new JSONObject();
            } else {
                root = load();
                String[] keys = path.split("/");
                JSONObject node = root;
                for (int i = 0; i < keys.length - 1; i++) {
                    JSONObject next = node.optJSONObject(keys[i]);
                    if (next == null) {
                        next = new JSONObject();
                        node.put(keys[i], next);
                    }
                    node = next;
                }
                if (json == null) {
                    // Parents emptied by a removal stay as empty objects and read back as an empty
                    // Map; the real database drops empty nodes and gives null.
                    node.remove(keys[keys.length - 1]);
                } else {
                    node.put(keys[keys.length - 1], json);
                }
            }
            File file = storeFile();
            File dir = file.getAbsoluteFile().getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(root.toString(2).getBytes(StandardCharsets.UTF_8));
            }
            // Every listener on, above or below the path is told again, even when the written
            // value equals the stored one; the real database raises value events only on change.
            for (Registration r : registrations) {
                if (related(r.path, path)) {
                    affected.add(r);
                }
            }
        }
        for (Registration r : affected) {
            deliver(r);
        }
    }

    private static boolean related(String a, String b) {
        return a.isEmpty() || b.isEmpty() || a.equals(b) || a.startsWith(b + "/") || b.startsWith(a + "/");
    }

    private static File storeFile() {
        String path = System.getProperty("firebase.database.file");
        if (path == null || path.isEmpty()) {
            return new File(System.getProperty("java.io.tmpdir"), "firebase-database.json");
        }
        return new File(path);
    }

    private JSONObject load() throws IOException, JSONException {
        File file = storeFile();
        InputStream in = file.exists()
                ? new FileInputStream(file)
                : FirebaseDatabase.class.getClassLoader().getResourceAsStream("firebase-database.json");
        if (in == null) {
            return new JSONObject();
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8).trim();
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } finally {
            in.close();
        }
    }

    /** JSON to the types the real database hands out; whole numbers become Long. */
    private static Object fromJson(Object json) throws JSONException {
        if (json == null || json == JSONObject.NULL) {
            return null;
        }
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new LinkedHashMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            // An object keyed 0, 1, 2 stays a Map here, whereas the real database hands such data
            // back as a List.
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        if (json instanceof Number) {
            double d = ((Number) json).doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 9.2e18) {
                return ((Number) json).longValue();
            }
            return d;
        }
        return json;
    }

    /**
     * A value as JSON: strings, booleans, numbers, maps, collections and arrays as they are, enums
     * by name, and other objects by their public getters (getX/isX), null properties left out.
     * Null means the value is removed.
     */
    private static Object toJson(Object value) throws JSONException {
        if (value == null) {
            return null;
        }
        if (value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Float || value instanceof Double) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Characters become strings here, while the real database rejects them.
        if (value instanceof Character || value instanceof Enum) {
            return value.toString();
        }
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object v = toJson(e.getValue());
                if (v != null) {
                    object.put(String.valueOf(e.getKey()), v);
                }
            }
            return object;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object v : (Collection<?>) value) {
                Object j = toJson(v);
                array.put(j == null ? JSONObject.NULL : j);
            }
            return array;
        }
        // Object arrays are written as JSON arrays; the real database rejects arrays and asks for
        // Lists.
        if (value.getClass().isArray() && value instanceof Object[]) {
            JSONArray array = new JSONArray();
            for (Object v : (Object[]) value) {
                Object j = toJson(v);
                array.put(j == null ? JSONObject.NULL : j);
            }
            return array;
        }
        // Public fields and the Exclude and PropertyName annotations are ignored here, unlike the
        // real database's class mapper, which also writes public fields and honours those
        // annotations.
        JSONObject object = new JSONObject();
        for (Method m : value.getClass().getMethods()) {
            if (Modifier.isStatic(m.getModifiers()) || m.getParameterTypes().length != 0
                    || m.getDeclaringClass() == Object.class) {
                continue;
            }
            String name = m.getName();
            String property;
            if (name.startsWith("get") && name.length() > 3) {
                property = name.substring(3);
            } else if (name.startsWith("is") && name.length() > 2
                    && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
                property = name.substring(2);
            } else {
                continue;
            }
            property = Character.toLowerCase(property.charAt(0)) + property.substring(1);
            try {
                Object v = toJson(m.invoke(value));
                if (v != null) {
                    object.put(property, v);
                }
            } catch (ReflectiveOperationException e) {
                throw new JSONException("cannot read " + name + ": " + e);
            }
        }
        return object;
    }

    private static final class Registration {
        final String path;
        final ValueEventListener listener;

        Registration(String path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }
}
