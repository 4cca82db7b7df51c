// Part of the stand-in for the embedded Lua 5.1 VM (a.a.a.a), handing work to LuaJ (org.luaj:luaj-jse:2.0.3):
// converts values between the Java side (Double, String, Boolean, null, b_2, f, i) and LuaJ values.
package a.a.a.a;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaUserdata;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

final class Conv {
    // Wrappers and proxies are canonical, so a value that crosses twice arrives as the same object.
    private static final Map toJava = new WeakHashMap(); // LuaTable/LuaFunction -> d/f
    private static final Map toLua = new WeakHashMap();  // b_2/i -> ObjectTable/JavaFn

    private Conv() { }

    private static Object cached(Map m, Object key) {
        WeakReference ref = (WeakReference) m.get(key);
        return ref == null ? null : ref.get();
    }

    static void remember(LuaValue v, Object wrapper) {
        synchronized (toJava) { toJava.put(v, new WeakReference(wrapper)); }
    }

    static LuaValue toLua(Object o) {
        if (o == null) return LuaValue.NIL;
        if (o instanceof LuaValue) return (LuaValue) o;
        if (o instanceof Double) return LuaValue.valueOf(((Double) o).doubleValue());
        if (o instanceof String) return LuaValue.valueOf((String) o);
        if (o instanceof Boolean) return LuaValue.valueOf(((Boolean) o).booleanValue());
        if (o instanceof d) return ((d) o).t;
        if (o instanceof f) return ((f) o).fn;
        if (!(o instanceof b_2) && !(o instanceof i)) return LuaValue.userdataOf(o);
        synchronized (toLua) {
            LuaValue v = (LuaValue) cached(toLua, o);
            if (v == null) {
                v = o instanceof b_2 ? (LuaValue) new ObjectTable((b_2) o) : new JavaFn((i) o);
                toLua.put(o, new WeakReference(v));
            }
            return v;
        }
    }

    static Object toJava(LuaValue v) {
        switch (v.type()) {
        case LuaValue.TNIL: case LuaValue.TNONE: return null;
        case LuaValue.TNUMBER: return new Double(v.todouble());
        case LuaValue.TSTRING: return v.tojstring();
        case LuaValue.TBOOLEAN: return Boolean.valueOf(v.toboolean());
        case LuaValue.TUSERDATA: return ((LuaUserdata) v).m_instance;
        }
        if (v instanceof ObjectTable) return ((ObjectTable) v).obj;
        if (v instanceof JavaFn) return ((JavaFn) v).fn;
        if (!(v instanceof LuaTable) && !(v instanceof LuaFunction)) return v;
        synchronized (toJava) {
            Object o = cached(toJava, v);
            if (o == null) o = v instanceof LuaTable ? (Object) new d((LuaTable) v) : new f((LuaFunction) v);
            return o;
        }
    }

    static Object[] toJava(Varargs v, int first) {
        Object[] out = new Object[Math.max(0, v.narg() - first + 1)];
        for (int k = 0; k < out.length; k++) out[k] = toJava(v.arg(first + k));
        return out;
    }

    static Varargs toLua(Object[] args) {
        if (args == null) return LuaValue.NONE;
        LuaValue[] out = new LuaValue[args.length];
        for (int k = 0; k < args.length; k++) out[k] = toLua(args[k]);
        return LuaValue.varargsOf(out);
    }

    /** How LuaJ sees a b_2 that is not a d (e.g. a BaseOperation): every access goes to the object. */
    static final class ObjectTable extends LuaTable {
        final b_2 obj;
        ObjectTable(b_2 obj) { this.obj = obj; }
        public LuaValue rawget(LuaValue key) { return toLua(obj.rawget(toJava(key))); }
        public LuaValue rawget(int key) { return rawget(LuaValue.valueOf(key)); }
        public void rawset(LuaValue key, LuaValue value) { obj.rawset(toJava(key), toJava(value)); }
        public void rawset(int key, LuaValue value) { rawset(LuaValue.valueOf(key), value); }
        public LuaValue get(LuaValue key) { return gettable(this, key); }
        public LuaValue get(int key) { return get(LuaValue.valueOf(key)); }
        public void set(LuaValue key, LuaValue value) {
            LuaValue h = metatag(NEWINDEX);
            if (h.isnil() || !rawget(key).isnil()) rawset(key, value);
            else if (h.isfunction()) h.call(this, key, value);
            else h.set(key, value);
        }
        public void set(int key, LuaValue value) { set(LuaValue.valueOf(key), value); }
        public LuaValue getmetatable() { b_2 mt = obj.getMetatable(); return mt == null ? null : toLua(mt); }
        public LuaValue setmetatable(LuaValue mt) { obj.setMetatable(mt == null ? null : (b_2) toJava(mt)); return this; }
        public Varargs next(LuaValue key) {
            Object k = obj.next(toJava(key));
            if (k == null) return NIL;
            LuaValue lk = toLua(k);
            return varargsOf(lk, rawget(lk));
        }
        public int length() { return obj.len(); }
        public LuaValue len() { return LuaValue.valueOf(obj.len()); }
        public LuaValue getn() { return len(); }
    }

    /** How LuaJ sees an i: arguments through an h frame, the last n pushes as results. */
    static final class JavaFn extends VarArgFunction {
        final i fn;
        JavaFn(i fn) { this.fn = fn; }
        public Varargs invoke(Varargs args) {
            h frame = new h(args);
            try {
                return frame.results(fn.a(frame, args.narg()));
            } catch (LuaError e) {
                throw e;
            } catch (RuntimeException e) {
                throw new LuaError(e.getMessage() != null ? e.getMessage() : e.toString());
            }
        }
    }
}
