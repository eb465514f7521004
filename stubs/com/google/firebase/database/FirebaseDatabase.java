// Stand-in of Firebase Realtime Database's FirebaseDatabase for this project: an in-memory JSON tree,
// seeded once from the JSON file named by the system property firebase.database.seed.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();
    private static Object root = load();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    private static Object load() {
        String file = System.getProperty("firebase.database.seed");
        try {
            return file == null ? null : norm(new JSONObject(new String(Files.readAllBytes(Paths.get(file)), "UTF-8")));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // A fresh copy in the stored form: HashMaps without nulls or empty maps, whole numbers as Long,
    // ServerValue.TIMESTAMP as the current time in ms.
    static Object norm(Object v) {
        if (v instanceof JSONObject) {
            JSONObject j = (JSONObject) v;
            Map<String, Object> m = new HashMap<>();
            for (Iterator<String> i = j.keys(); i.hasNext(); ) {
                String k = i.next();
                m.put(k, j.isNull(k) ? null : j.opt(k));
            }
            v = m;
        }
        if (v instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) v;
            if (m.containsKey(".sv")) return System.currentTimeMillis();
            HashMap<String, Object> c = new HashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) {
                Object x = norm(e.getValue());
                if (x != null) c.put(e.getKey().toString(), x);
            }
            return c.isEmpty() ? null : c;
        }
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9e18 ? (Object) (long) d : (Object) d;
        }
        return v instanceof Number ? (Object) ((Number) v).longValue() : v;
    }

    static List<String> segs(String path) {
        List<String> l = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) l.add(s);
        return l;
    }

    static Object at(Object node, String path) {
        for (String s : segs(path)) node = node instanceof Map ? ((Map<?, ?>) node).get(s) : null;
        return node;
    }

    static synchronized Object read(String path) {
        return norm(at(root, path));
    }

    static synchronized void write(String path, Object v) {
        root = put(root, segs(path), 0, norm(v));
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> p, int i, Object v) {
        if (i == p.size()) return v;
        Map<String, Object> m = node instanceof Map ? (Map<String, Object>) node : new HashMap<>();
        Object c = put(m.get(p.get(i)), p, i + 1, v);
        if (c == null) m.remove(p.get(i));
        else m.put(p.get(i), c);
        return m.isEmpty() ? null : m;
    }

    // Firebase's key order: 32-bit integer keys first, by value, then the other keys as strings.
    @SuppressWarnings("unchecked")
    static List<String> keys(Object v) {
        List<String> l = v instanceof Map ? new ArrayList<>(((Map<String, ?>) v).keySet()) : new ArrayList<>();
        l.sort((a, b) -> {
            // Only keys of up to nine digits count as integers in this stub, so a key such as
            // 2000000000 sorts among the string keys, unlike Firebase, which orders every 32-bit
            // integer key by value.
            boolean x = a.matches("-?(0|[1-9]\\d{0,8})"), y = b.matches("-?(0|[1-9]\\d{0,8})");
            return x && y ? Long.compare(Long.parseLong(a), Long.parseLong(b)) : x != y ? (x ? -1 : 1) : a.compareTo(b);
        });
        return l;
    }

    // Firebase's value order: missing, booleans, numbers, strings, objects.
    static int compare(Object a, Object b) {
        int r = rank(a) - rank(b);
        if (r != 0 || a == null) return r;
        if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return a instanceof String ? ((String) a).compareTo((String) b) : 0;
    }

    private static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? 1 : v instanceof Number ? 2 : v instanceof String ? 3 : 4;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
