// Stand-in for the raw tostring helper of the embedded Lua 5.1 VM (a.a.a.b), handing work to LuaJ (org.luaj:luaj-jse:2.0.3).
package a.a.a.b;

import org.luaj.vm2.LuaValue;

public class f {
    /** A String as it is, a number in Lua's format (3 -> "3"), anything else null. */
    public static String b(Object o) {
        if (o instanceof String) return (String) o;
        if (o instanceof Double) return LuaValue.valueOf(((Double) o).doubleValue()).tojstring();
        return null;
    }
}
