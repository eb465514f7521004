// Stand-in of Firebase Realtime Database's Query for this project (orderByChild, limitToLast, equalTo).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Query {
    final String path;
    private String orderBy;
    private int limit;
    private boolean hasEqual;
    private Object equal;

    Query(String path) {
        this.path = path;
    }

    private Query with(String orderBy, int limit, boolean hasEqual, Object equal) {
        Query q = new Query(path);
        q.orderBy = orderBy;
        q.limit = limit;
        q.hasEqual = hasEqual;
        q.equal = equal;
        return q;
    }

    public Query orderByChild(String child) {
        return with(child, limit, hasEqual, equal);
    }

    public Query limitToLast(int n) {
        return with(orderBy, n, hasEqual, equal);
    }

    public Query equalTo(String value) {
        return with(orderBy, limit, true, value);
    }

    String key() {
        List<String> s = FirebaseDatabase.segs(path);
        return s.isEmpty() ? null : s.get(s.size() - 1);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        // The listener only ever gets onDataChange; onCancelled is never called in this stub,
        // whereas Firebase calls it when the read is refused, for example by security rules.
        FirebaseDatabase.post(() -> listener.onDataChange(snapshot()));
    }

    private DataSnapshot snapshot() {
        Object v = FirebaseDatabase.read(path);
        List<String> keys = FirebaseDatabase.keys(v);
        if (v instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) v;
            keys.sort((a, b) -> FirebaseDatabase.compare(order(m.get(a)), order(m.get(b))));
            if (hasEqual) keys.removeIf(k -> FirebaseDatabase.compare(order(m.get(k)), equal) != 0);
            if (limit > 0 && keys.size() > limit) keys = new ArrayList<>(keys.subList(keys.size() - limit, keys.size()));
            m.keySet().retainAll(keys);
            if (m.isEmpty()) v = null;
        }
        return new DataSnapshot(key(), v, keys);
    }

    private Object order(Object child) {
        return orderBy == null ? null : FirebaseDatabase.at(child, orderBy);
    }
}
