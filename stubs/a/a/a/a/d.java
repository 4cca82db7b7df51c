// Stand-in for the table class of the embedded Lua 5.1 VM (a.a.a.a), handing work to LuaJ (org.luaj:luaj-jse:2.0.3):
// a Java handle on one LuaTable.
package a.a.a.a;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;

public class d implements b_2 {
    final LuaTable t;

    public d() { this(new LuaTable()); }

    public d(int n) { this(new LuaTable(n, 0)); }

    d(LuaTable t) {
        this.t = t;
        Conv.remember(t, this);
    }

    public Object rawget(Object key) {
        return key == null ? null : Conv.toJava(t.rawget(Conv.toLua(key)));
    }

    public void rawset(Object key, Object value) {
        if (key != null) t.rawset(Conv.toLua(key), Conv.toLua(value));
    }

    public b_2 getMetatable() {
        LuaValue mt = t.getmetatable();
        return mt == null ? null : (b_2) Conv.toJava(mt);
    }

    public void setMetatable(b_2 mt) { t.setmetatable(mt == null ? null : Conv.toLua(mt)); }

    public int len() { return t.length(); }

    /** The key after key (null = the first), or null at the end. */
    public Object next(Object key) {
        Varargs n = t.next(Conv.toLua(key));
        return n.arg1().isnil() ? null : Conv.toJava(n.arg1());
    }

    public void updateWeakSettings(boolean weakKeys, boolean weakValues) { }

    public Object[] getKeys() {
        LuaValue[] keys = t.keys();
        Object[] out = new Object[keys.length];
        for (int k = 0; k < keys.length; k++) out[k] = Conv.toJava(keys[k]);
        return out;
    }

    public boolean equals(Object o) { return o instanceof d && ((d) o).t == t; }

    public int hashCode() { return System.identityHashCode(t); }
}
