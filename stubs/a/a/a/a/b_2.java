// Stand-in for the table interface of the embedded Lua 5.1 VM (a.a.a.a), handing work to LuaJ (org.luaj:luaj-jse:2.0.3).
package a.a.a.a;

public interface b_2 {
    Object rawget(Object key);
    void rawset(Object key, Object value);
    b_2 getMetatable();
    void setMetatable(b_2 mt);
    int len();
    Object next(Object key);
    void updateWeakSettings(boolean weakKeys, boolean weakValues);
    Object[] getKeys();
}
