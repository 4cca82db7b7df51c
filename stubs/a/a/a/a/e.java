// Stand-in for a function prototype of the embedded Lua 5.1 VM (a.a.a.a), handing work to LuaJ (org.luaj:luaj-jse:2.0.3):
// loads Lua 5.1 chunks (binary, or source compiled by LuaC) and dumps them back to bytes.
package a.a.a.a;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.luaj.vm2.LoadState;
import org.luaj.vm2.Prototype;
import org.luaj.vm2.compiler.DumpState;
import org.luaj.vm2.compiler.LuaC;

public class e {
    static {
        if (LoadState.compiler == null) LuaC.install();
    }

    final Prototype p;

    e(Prototype p) { this.p = p; }

    /** Loads a chunk as a function whose environment is env. */
    public static f a(InputStream in, b_2 env) throws IOException {
        return (f) Conv.toJava(LoadState.load(in, "chunk", Conv.toLua(env)));
    }

    /** Writes the prototype as a Lua 5.1 binary chunk. */
    public void a(OutputStream out) throws IOException {
        DumpState.dump(p, out, false);
    }
}
