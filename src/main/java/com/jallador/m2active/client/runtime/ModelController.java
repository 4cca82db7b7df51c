/*
 * Gives scripts a listener hub bound to an already loaded module. newModel builds an instance, and
 * setupModule chains lookups: the instance's __index is the module table, the module table is its
 * own metatable, and its __index is the ModelController class table, so lookups fall from instance
 * to module to class. Listeners are tables kept without duplicates, and callListeners runs a named
 * method on each of them in the order they were added.
 */
package com.jallador.m2active.client.runtime;

import a.a.a.a.b_2;
import a.a.a.a.f;
import com.jallador.m2active.client.ObjectList;

public class ModelController extends BaseOperation implements ModuleLoader {
	protected boolean loaded = false;
    private ObjectList listeners = null;

	protected ModelController(String moduleName) {
		super("ModelController");

		// Construction fails unless ModuleManager reports the module as loaded.
		if (!ModuleManager.isLoaded(moduleName))
			throw new RuntimeException("Module not loaded yet");

		setupModule(moduleName, "ModelController");
	}
	public static void init() {
		registerClass("ModelController", ModelController.class);
        registerMethod("newModel", new NewModelFunction());
        registerMethod("addListener", new AddListenerFunction());
        registerMethod("removeListener", new RemoveListenerFunction());
        registerMethod("callListeners", new CallMethodFunction());
        registerLocalProperty("isLoaded");
        commitClass();
	}
	protected void setupModule(String moduleName, String parentName) {
		// The module is looked up by name with rawget in the table vm.c() returns, and it must be
		// a b_2 table or an IllegalArgumentException is thrown.
		Object moduleValue = BaseOperation.vm.c().rawget(moduleName);
		if (!(moduleValue instanceof b_2))
			throw new IllegalArgumentException("Module name incorrect ? "+moduleName+", parent: "+parentName);

		Object classTable = BaseOperation.vm.c().rawget(parentName);
		b_2 moduleTable = (b_2) moduleValue;

		moduleTable.setMetatable(moduleTable);
		moduleTable.rawset("__index", classTable);
		// From here on className is the module name, not "ModelController".
		className = moduleName;
		this.rawset("__index", moduleTable );
		this.loaded = true;
	}
	@Override
	public void loadModule (String moduleName) {
		this.setupModule(moduleName, "ModelController");
	}

	@Override
	protected Object localGet(String key) {
		// This compares by reference, so only a key that is the same String object, such as an
		// interned literal, matches.
		if ("isLoaded" == key) {
			return this.loaded ? Boolean.TRUE : Boolean.FALSE;
		}

		return super.localGet(key);
	}

	protected void addListener(b_2 table) {
		if (listeners == null)
			listeners = new ObjectList();
		
		// Adding the same table twice leaves one entry.
		if (!listeners.contains(table))
			listeners.appendElement(table);
	}

	protected void removeListener(b_2 table) {
		if (listeners != null) {
			// we might have registered it more than once.
			while (listeners.contains(table))
				listeners.removeElement(table);
		}
	}
	
	
	
	protected void callListeners(String methodName, Object[] parameters) {
		if (listeners != null) {
			// The loop runs over a copy, so a listener added or removed while it runs does not
			// change that pass.
			Object[] current = listeners.toArray();
			for (int i = 0; i < current.length; i++) {
				this.runMethodOnObject(
						(b_2) current[i],
						methodName,
						parameters);
			}
		}
	}
	
	@Override
	protected boolean localSet(String key, boolean value) { return false; }
	@Override
	protected boolean localSet(String key, double value) { return false; }
	@Override
	protected boolean localSet(String key, String value) { return false; }
	@Override
	protected boolean localSet(String key, f value) { return false; }
	@Override
	protected boolean localSet(String key, Object value) { return false; }

	private static class NewModelFunction implements a.a.a.a.i {
		@Override
		public int a(a.a.a.a.h data, int inargs) {
			// m=ModelController.newModel("moduleName")
			if (inargs != 1)
				throw new RuntimeException("Incorrect number of arguments, expecting <modulename>");

			String moduleName = (String)data.a(0);

			data.a(new ModelController(moduleName));

			return 1;
		}
	}
	
    private static class CallMethodFunction implements a.a.a.a.i {
        @Override
        public int a(a.a.a.a.h data, int inargs) {
            if (inargs < 2)
                throw new RuntimeException("Incorrect number of arguments, expecting <methodname>, <argument>...");

            // The first argument is the model and the second the method name; any further
            // arguments become the parameters, so with four arguments params holds the values at
            // positions 2 and 3.
            ModelController model = (ModelController) data.a(0);

            String methodname = (String) data.a(1);

            Object[] params = new Object[inargs - 2];

            for (int i = 0; i < params.length; i++)
                params[i] = data.a(i+2);

            model.callListeners(methodname,  params);

            return 0;
        }
    }
	
	private static class AddListenerFunction implements a.a.a.a.i {
		@Override
		public int a(a.a.a.a.h data, int inargs) {
			// Exactly two arguments are accepted: the model and the listener table.
			if (inargs != 2)
				throw new RuntimeException("Incorrect number of arguments, expecting <listener>");
			((ModelController)data.a(0)).addListener((b_2)data.a(1));
			return 0;
		}
	}
	
	
	private static class RemoveListenerFunction implements a.a.a.a.i {
		@Override
		public int a(a.a.a.a.h data, int inargs) {
			if (inargs != 2)
				throw new RuntimeException("Incorrect number of arguments, expecting <listener>");
			((ModelController)data.a(0)).removeListener((b_2)data.a(1));
			return 0;
		}
	}
}
