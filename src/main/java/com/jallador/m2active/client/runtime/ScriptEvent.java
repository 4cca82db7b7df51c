/*
 * Carries a named script and its upgrade flag through the TaskScheduler queue to FocusManager.run,
 * which executes it or, when ModuleManager reports the name missing, stores it.
 */
package com.jallador.m2active.client.runtime;

import a.a.a.a.f;

import com.jallador.m2active.client.pool.PoolItem;

public class ScriptEvent extends PoolItem {
    String scriptName;
    f script;
    boolean upgrade = false;

    public ScriptEvent(String scriptName, f script, boolean upgrade){
        this.scriptName = scriptName;
        this.script = script;
        this.upgrade = upgrade;
    }

    public String getScriptName() {
        return scriptName;
    }

    public f getScript() {
        return script;
    }

    public boolean isUpgrade() {
        return upgrade;
    }
}
