// Stand-in of JNLua's LuaState (the Lua bridge) for this project: JNLua's stack calls over LuaJ.
package com.naef.jnlua;

import java.util.ArrayList;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

public class LuaState {
    public static final int REGISTRYINDEX = -10000;
    public static final int MULTRET = -1;

    private final Globals g = JsePlatform.standardGlobals();
    /**
     * A separate table, not the Lua state's own registry as in JNLua; only REGISTRYINDEX reaches
     * it.
     */
    private final LuaTable registry = new LuaTable();
    // The stack of the running Java function call, or the base stack outside of any.
    private ArrayList<LuaValue> s = new ArrayList<>();

    private LuaValue v(int i) {
        if (i == REGISTRYINDEX) return registry;
        int p = i > 0 ? i - 1 : s.size() + i;
        return p >= 0 && p < s.size() ? s.get(p) : LuaValue.NIL;
    }

    private LuaValue popValue() {
        return s.remove(s.size() - 1);
    }

    private LuaValue function(final JavaFunction f) {
        return new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                ArrayList<LuaValue> caller = s;
                s = new ArrayList<>();
                try {
                    for (int i = 1; i <= args.narg(); i++) s.add(args.arg(i));
                    int n = f.invoke(LuaState.this);
                    LuaValue[] results = new LuaValue[n];
                    for (int i = 0; i < n; i++) results[i] = v(i - n);
                    return LuaValue.varargsOf(results);
                } finally {
                    s = caller;
                }
            }
        };
    }

    public int getTop() { return s.size(); }

    public void setTop(int n) {
        if (n < 0) n += s.size() + 1;
        while (s.size() > n) popValue();
        while (s.size() < n) s.add(LuaValue.NIL);
    }

    public void pop(int n) { setTop(-n - 1); }

    public void pushValue(int i) { s.add(v(i)); }

    public void insert(int i) { s.add(i > 0 ? i - 1 : s.size() + i, popValue()); }

    public LuaType type(int i) { return LuaType.values()[v(i).type()]; }

    public void checkType(int i, LuaType t) {
        if (type(i) != t) throw new LuaError("bad argument #" + i + " (" + t + " expected, got " + type(i) + ")");
    }

    public boolean isString(int i) { return v(i).isstring(); }
    public boolean isNumber(int i) { return v(i).isnumber(); }
    public boolean isBoolean(int i) { return v(i).isboolean(); }
    public boolean isTable(int i) { return v(i).istable(); }
    public boolean isFunction(int i) { return v(i).isfunction(); }

    public String toString(int i) { return v(i).isstring() ? v(i).tojstring() : null; }
    public int toInteger(int i) { return v(i).toint(); }
    public double toNumber(int i) { return v(i).todouble(); }
    public boolean toBoolean(int i) { return v(i).toboolean(); }
    public int length(int i) { return v(i).rawlen(); }

    public void pushNil() { s.add(LuaValue.NIL); }
    public void pushString(String x) { s.add(x == null ? LuaValue.NIL : LuaValue.valueOf(x)); }
    public void pushBoolean(boolean x) { s.add(LuaValue.valueOf(x)); }
    public void pushInteger(int x) { s.add(LuaValue.valueOf(x)); }
    public void pushJavaFunction(JavaFunction f) { s.add(function(f)); }
    public void newTable() { s.add(new LuaTable()); }
    public void newTable(int narr, int nrec) { s.add(new LuaTable(narr, nrec)); }

    public void getGlobal(String k) { s.add(g.get(k)); }
    public void getField(int i, String k) { s.add(v(i).get(k)); }

    public void setField(int i, String k) {
        LuaValue t = v(i);
        t.set(k, popValue());
    }

    public void rawGet(int i, int k) { s.add(v(i).rawget(k)); }

    public void rawSet(int i, int k) {
        LuaValue t = v(i);
        t.rawset(k, popValue());
    }

    // Pops a key, pushes the next key and value of the table at i; false at the end.
    public boolean next(int i) {
        LuaValue t = v(i);
        Varargs kv = t.next(popValue());
        if (kv.arg1().isnil()) return false;
        s.add(kv.arg1());
        s.add(kv.arg(2));
        return true;
    }

    // Pops a value into a free slot of the table at i and returns the slot (-1 for nil).
    public int ref(int i) {
        LuaValue t = v(i), x = popValue();
        if (x.isnil()) return -1;
        int r = t.rawlen() + 1;
        t.rawset(r, x);
        return r;
    }

    public void unref(int i, int ref) { v(i).rawset(ref, LuaValue.NIL); }

    /**
     * A chunk with a syntax error throws LuaJ's LuaError in this stub, where JNLua throws its
     * LuaSyntaxException.
     */
    public void load(String chunk, String name) { s.add(g.load(chunk, name)); }

    public void call(int nargs, int nresults) {
        int base = s.size() - nargs - 1;
        LuaValue f = s.get(base);
        LuaValue[] args = s.subList(base + 1, s.size()).toArray(new LuaValue[nargs]);
        setTop(base);
        // An error raised in the called function reaches the caller as LuaJ's LuaError, not
        // wrapped in JNLua's LuaRuntimeException as JNLua does.
        Varargs r = f.invoke(args);
        for (int i = 1; i <= (nresults == MULTRET ? r.narg() : nresults); i++) s.add(r.arg(i));
    }

    // Like luaL_register: creates or reuses the module table, fills it and leaves it on top.
    public void register(String name, NamedJavaFunction[] functions) {
        LuaValue loaded = g.get("package").get("loaded"), t = loaded.get(name);
        if (!t.istable()) {
            t = g;
            for (String part : name.split("\\.")) {
                if (t.get(part).isnil()) t.set(part, new LuaTable());
                t = t.get(part);
            }
            loaded.set(name, t);
        }
        for (NamedJavaFunction f : functions) t.set(f.getName(), function(f));
        s.add(t);
    }
}
