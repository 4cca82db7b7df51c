// Stand-in for a Lua function of the embedded Lua 5.1 VM (a.a.a.a), handing work to LuaJ (org.luaj:luaj-jse:2.0.3).
package a.a.a.a;

import org.luaj.vm2.LuaClosure;
import org.luaj.vm2.LuaFunction;

public class f {
    /** The prototype, for dumping; null when the function is not a Lua closure. */
    public final e a;
    final LuaFunction fn;

    f(LuaFunction fn) {
        this.fn = fn;
        this.a = fn instanceof LuaClosure ? new e(((LuaClosure) fn).p) : null;
        Conv.remember(fn, this);
    }

    public boolean equals(Object o) { return o instanceof f && ((f) o).fn == fn; }

    public int hashCode() { return System.identityHashCode(fn); }
}
