// Stand-in for the call frame of the embedded Lua 5.1 VM (a.a.a.a), handing work to LuaJ (org.luaj:luaj-jse:2.0.3):
// the arguments of a Java function call and the results it pushes.
package a.a.a.a;

import java.util.ArrayList;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;

public class h {
    private final Varargs args;
    private final ArrayList pushed = new ArrayList();

    h(Varargs args) { this.args = args; }

    /** Argument i counted from 0 (self first for obj:m()), null past the end. */
    public Object a(int i) { return Conv.toJava(args.arg(i + 1)); }

    /** Pushes a result. */
    public void a(Object o) { pushed.add(Conv.toLua(o)); }

    /** The last n pushes, padded with nil. */
    Varargs results(int n) {
        LuaValue[] out = new LuaValue[Math.max(0, n)];
        for (int k = 0; k < out.length; k++) {
            int at = pushed.size() - n + k;
            out[k] = at >= 0 ? (LuaValue) pushed.get(at) : LuaValue.NIL;
        }
        return LuaValue.varargsOf(out);
    }
}
