// Stand-in for the state of the embedded Lua 5.1 VM (a.a.a.a), handing work to LuaJ (org.luaj:luaj-jse:2.0.3):
// the globals with the Lua standard library, chunk loading from the classpath, and protected calls.
package a.a.a.a;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.BaseLib;
import org.luaj.vm2.lib.jse.JsePlatform;

public class c {
    private final LuaTable globals;

    /** print() writes to out. */
    public c(PrintStream out) {
        globals = JsePlatform.standardGlobals();
        BaseLib.instance.STDOUT = out;
    }

    /** The globals table. */
    public b_2 c() { return (b_2) Conv.toJava(globals); }

    /** Loads the classpath chunk name + ".lbc" with the environment env; null if it is missing or unreadable. */
    public f a(String name, b_2 env) {
        InputStream in = c.class.getResourceAsStream(name + ".lbc");
        if (in == null) return null;
        try {
            try {
                return e.a(in, env);
            } finally {
                in.close();
            }
        } catch (IOException ex) {
            return null;
        }
    }

    /** Protected call: {TRUE, results...} or {FALSE, message, exception}; never throws. */
    public Object[] b(Object fn, Object[] args) {
        try {
            Object[] r = a(fn, args);
            Object[] out = new Object[r.length + 1];
            out[0] = Boolean.TRUE;
            System.arraycopy(r, 0, out, 1, r.length);
            return out;
        } catch (RuntimeException ex) {
            return new Object[] { Boolean.FALSE, String.valueOf(ex.getMessage()), ex };
        }
    }

    /** Protected call with no arguments. */
    public Object[] a(Object fn) { return b(fn, null); }

    /** Unprotected call; errors reach the caller as exceptions. */
    public Object[] a(Object fn, Object[] args) {
        return Conv.toJava(Conv.toLua(fn).invoke(Conv.toLua(args)), 1);
    }

    /** t[k] with metatables (__index) applied. */
    public Object a(Object table, Object key) {
        return Conv.toJava(Conv.toLua(table).get(Conv.toLua(key)));
    }
}
