// Stand-in of Firebase Realtime Database's DataSnapshot for this project: a copy of the data at a path.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;
    private final List<String> order;

    DataSnapshot(String key, Object value, List<String> order) {
        this.key = key;
        this.value = value;
        this.order = order;
    }

    public boolean exists() {
        return value != null;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return FirebaseDatabase.norm(value);
    }

    // Maps onto the public non-static fields not marked @Exclude; unknown properties are ignored.
    public <T> T getValue(Class<T> cls) {
        Object v = getValue();
        // A value that is not a map is only cast in this stub, so getValue(Integer.class) on a
        // stored whole number, kept as Long, throws ClassCastException, while Firebase converts it
        // to Integer.
        if (!(v instanceof Map) || cls.isInstance(v)) return cls.cast(v);
        try {
            T o = cls.getDeclaredConstructor().newInstance();
            for (Field f : cls.getFields()) {
                Object x = ((Map<?, ?>) v).get(f.getName());
                if (x == null || Modifier.isStatic(f.getModifiers()) || f.isAnnotationPresent(Exclude.class)) continue;
                if (x instanceof Number && (f.getType() == int.class || f.getType() == Integer.class)) x = ((Number) x).intValue();
                f.set(o, x);
            }
            return o;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public DataSnapshot child(String path) {
        List<String> s = FirebaseDatabase.segs(path);
        return new DataSnapshot(s.get(s.size() - 1), FirebaseDatabase.at(value, path), null);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> l = new ArrayList<>();
        for (String k : order != null ? order : FirebaseDatabase.keys(value)) l.add(child(k));
        return l;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + value + " }";
    }
}
