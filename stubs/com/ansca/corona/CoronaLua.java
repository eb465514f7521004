// Stand-in of Corona's CoronaLua (references, events and tables) for this project.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

import java.util.Hashtable;

public class CoronaLua {
    public static int newRef(LuaState L, int index) {
        L.pushValue(index);
        return L.ref(LuaState.REGISTRYINDEX);
    }

    public static void deleteRef(LuaState L, int ref) {
        if (ref > 0) L.unref(LuaState.REGISTRYINDEX, ref);
    }

    public static void newEvent(LuaState L, String name) {
        L.newTable();
        L.pushString(name);
        L.setField(-2, "name");
    }

    public static boolean isListener(LuaState L, int index, String name) {
        if (L.isFunction(index)) return true;
        if (!L.isTable(index)) return false;
        L.getField(index, name);
        boolean found = L.isFunction(-1);
        L.pop(1);
        return found;
    }

    // Pops the event on top and calls the listener: f(event), or t[event.name](t, event).
    public static void dispatchEvent(LuaState L, int ref, int nresults) {
        L.rawGet(LuaState.REGISTRYINDEX, ref);
        int nargs = 1;
        if (L.isTable(-1)) {
            L.getField(-2, "name");
            String name = L.toString(-1);
            L.pop(1);
            L.getField(-1, name);
            L.insert(-3);
            nargs = 2;
        }
        L.insert(-2);
        L.call(nargs, nresults);
    }

    public static Hashtable<Object, Object> toHashtable(LuaState L, int index) {
        if (index < 0) index += L.getTop() + 1;
        if (!L.isTable(index)) return null;
        Hashtable<Object, Object> table = new Hashtable<>();
        L.pushNil();
        while (L.next(index)) {
            Object key = toJava(L, -2), value = toJava(L, -1);
            if (key != null && value != null) table.put(key, value);
            L.pop(1);
        }
        return table;
    }

    private static Object toJava(LuaState L, int index) {
        switch (L.type(index)) {
            case NUMBER: return L.toNumber(index);
            case STRING: return L.toString(index);
            case BOOLEAN: return L.toBoolean(index);
            case TABLE: return toHashtable(L, index);
            default: return null;
        }
    }
}
