// Stand-in for the Java function interface of the embedded Lua 5.1 VM (a.a.a.a), handing work to LuaJ (org.luaj:luaj-jse:2.0.3).
package a.a.a.a;

public interface i {
    int a(h frame, int nargs);
}
