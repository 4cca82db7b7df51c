/*
 * Exposes Java objects to a script runtime as tables keyed by strings. Static registration builds
 * one prototype per class name: registerVM, then registerClass, then an optional registerParent
 * and any registerMethod, registerConstant and register*Property calls, then commitClass or
 * commitStaticClass. Each instance owns a table whose "__index" is that prototype. Reads and
 * writes go through rawget and rawset, which first offer the key to localGet or localSet so that
 * subclasses can back a property with a Java field. The remaining methods run script closures,
 * either at once or by posting them to TaskScheduler, and step timed numeric property animations.
 */
package com.jallador.m2active.client.runtime;

import a.a.a.a.b_2;
import a.a.a.a.c;
import a.a.a.a.d;
import a.a.a.a.f;
import a.a.a.a.h;
import a.a.a.a.i;
import com.jallador.m2active.client.ObjectList;
import com.jallador.m2active.client.interpolation.CubicBezierInterpolator;
import com.jallador.m2active.client.interpolation.ReverseLinearInterpolator;

import java.util.Enumeration;
import java.util.Hashtable;

public abstract class BaseOperation implements b_2, Animator {

	/**
	 * Per-instance table built in the constructor; keys that localGet or localSet do not claim are
	 * stored here.
	 */
	private b_2 table = null;

	/**
	 * Shared by every instance and every static helper; registerVM must set it before any
	 * registration or construction.
	 */
	public static volatile c vm = null;

	protected String className = null;
	
	/**
	 * Maps a property key to its Animation; created by the first addAnimation call and left null
	 * until then.
	 */
	private Hashtable animations = null;

	/**
	 * Non-null only while a class registration is open; registerClass refuses to start while it is
	 * set, and commitClass clears it.
	 */
	private static volatile b_2 prototype = null;
	private static volatile String currentClassName = null;
	/**
	 * Names of committed classes and global functions; migrateVM copies exactly these entries to a
	 * new VM.
	 */
	private static volatile ObjectList committedNames = new ObjectList();

	/**
	 * Shared with the static lists of this class name, not copied, so names registered later for
	 * the same class also appear here.
	 */
	private ObjectList propertyNames = null;
	private ObjectList animatableNames = null;
	
	private static final Hashtable localProperties = new Hashtable();
	private static final Hashtable animatableProperties = new Hashtable();
	private static final Hashtable callbackProperties = new Hashtable();

	/**
	 * Stored as the prototype's "new" entry, so a script can construct an instance of targetClass
	 * through it.
	 */
	private static final class ClassConstructor implements i {

		private Class targetClass = null;

		public ClassConstructor(Class targetClass) {
			this.targetClass = targetClass;
		}

		/**
		 * Accepts zero arguments only; it returns 1 after passing the new instance to args, or 0
		 * when reflection fails.
		 */
		public int a(h args, int nargs) {
			if (nargs != 0)
				throw new RuntimeException ("Incorrect number of arguments, expecting none");
			try {
				// Class.newInstance needs an accessible no-argument constructor on the subclass.
				BaseOperation newInstance = (BaseOperation) this.targetClass.newInstance();
				args.a(newInstance);
				return 1;
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			return 0;
		}

	}

	/**
	 * The class name must already hold a prototype in vm.c(), or an IllegalStateException is
	 * thrown.
	 */
	protected BaseOperation(String className) {
		table = new d();
		this.className = className;
		propertyNames = (ObjectList) localProperties.get(className);
		animatableNames = (ObjectList) animatableProperties.get(className);
		Object mt = vm.c().rawget(className);
		if (mt == null)
			throw new IllegalStateException ("Class not registered: " + className);
		// Keys missing from the instance table resolve through the prototype, and the table is
		// made its own metatable so that "__index" lives on it.
		table.rawset("__index", mt);
		table.setMetatable(table);
	}

	public b_2 getLuaTable() {
		return table;
	}

	/**
	 * Opens a registration; every register* call after it applies to this class until commitClass
	 * or commitStaticClass.
	 */
	protected final static void registerClass(String className, Class targetClass) {
		if (vm == null)
			throw new IllegalStateException ("VM not registered 1");
		if (prototype != null)
			throw new IllegalStateException ("Previous class registration incomplete!");
		prototype = new d();
		if (className == null)
			throw new IllegalStateException ("Class name not registered");
		prototype.setMetatable(prototype);
		vm.c().rawset(className, prototype);
		registerMethod("new", new ClassConstructor(targetClass));
		prototype.rawset("__class", targetClass);
		currentClassName = className;
		// The three name lists are created empty here and filled by the register*Property calls.
		localProperties.put(className, new ObjectList());
		animatableProperties.put(className, new ObjectList());
		callbackProperties.put(className, new ObjectList());
		// Every class therefore starts with "className" and "properties", which localGet answers.
		registerLocalProperty("className");
		registerLocalProperty("properties");
	}

	/**
	 * Copies the parent's property and animatable lists as they are at this call, appended after
	 * the names already registered (a name the class already holds is not repeated); callback lists
	 * are not copied.
	 */
	protected final static void registerParent(String className) {
		// Call after registerClass and before commitClass, while the prototype is still open.
		if (vm == null)
			throw new IllegalStateException ("VM not registered 2");
		if (prototype == null)
			throw new IllegalStateException ("Prototype unknown, class not registered or already committed");
		Object mt = vm.c().rawget(className);
		if (mt == null)
			throw new IllegalStateException ("Parent class not registered!");
		// The child prototype's "__index" points to the parent prototype.
		prototype.rawset("__index", mt);
		ObjectList superProperties = (ObjectList) localProperties.get(className);
		ObjectList superAnimatables = (ObjectList) animatableProperties.get(className);
		ObjectList currentProperties = (ObjectList) localProperties.get(currentClassName);
		ObjectList currentAnimatables = (ObjectList) animatableProperties.get(currentClassName);
		int nsp = superProperties.size();
		// A parent name already held by the child is skipped; "className" and "properties" are
		// held from registerClass, so they are not copied again.
		for (int i = 0; i < nsp; i++) {
			if (!currentProperties.contains(superProperties.elementAt(i)))
				currentProperties.appendElement(superProperties.elementAt(i));
		}
		int nsa = superAnimatables.size();
		for (int i = 0; i < nsa; i++) {
			currentAnimatables.appendElement(superAnimatables.elementAt(i));
		}
	}

	protected final static void registerMethod(String methodName, i method) {
		if (vm == null)
			throw new IllegalStateException ("VM not registered 3");
		if (prototype == null)
			throw new IllegalStateException ("Prototype unknown, class not registered or already committed");
		prototype.rawset(methodName, method);
	}

	protected final static void registerConstant(String constantName, Object constantValue) {
		if (vm == null)
			throw new IllegalStateException ("VM not registered 4");
		if (prototype == null)
			throw new IllegalStateException ("Prototype unknown, class not registered or already committed");
		prototype.rawset(constantName, constantValue);
	}

	/**
	 * Looks up the list by currentClassName, so it needs an open registration.
	 */
	protected final static void registerLocalProperty(String propertyName) {
		ObjectList currentProperties = (ObjectList) localProperties.get(currentClassName);
		currentProperties.appendElement(propertyName);
	}

	/**
	 * A callback property is also registered as an ordinary property, so it appears in
	 * "properties" and in iteration.
	 */
	protected final static void registerLocalCallbackProperty(String propertyName) {
		ObjectList currentProperties = (ObjectList) callbackProperties.get(currentClassName);
		currentProperties.appendElement(propertyName);
		registerLocalProperty(propertyName);
	}
	
	protected final static void registerLocalAnimatableProperty(String propertyName) {
		registerLocalProperty(propertyName);
		ObjectList currentProperties = (ObjectList) animatableProperties.get(currentClassName);
		currentProperties.appendElement(propertyName);
	}
	
	/**
	 * Closes the open registration, so the next registerClass can start.
	 */
	protected final static void commitClass() {
		committedNames.appendElement(currentClassName);
		prototype = null;
		currentClassName = null;
	}

	/**
	 * Puts staticInstance in place of the prototype under the class name before closing the
	 * registration.
	 */
	protected final static void commitStaticClass(Object staticInstance) {
		vm.c().rawset(currentClassName, staticInstance);
		commitClass();
	}

	protected final static void registerGlobalFunction(String functionName,
			i functionInstance) {
		// Recorded in committedNames, so migrateVM carries the function over as well.
		vm.c().rawset(functionName, functionInstance);
		committedNames.appendElement(functionName);
	}

	protected final static ObjectList getLocalCallbackList(String className) {
		return (ObjectList) callbackProperties.get(className);
	}
	
	protected int getInt(String key) {
		// The stored value must be a Double; intValue truncates it, so 2.7 reads as 2.
		return ((Double) (vm.a(table, key))).intValue();
	}

	protected String getString(String key) {
		return (String) vm.a(table, key);
	}

	protected Object getObject(String key) {
		return vm.a(table, key);
	}

	protected boolean getBoolean(String key) {
		return ((Boolean) vm.a(table, key)).booleanValue();
	}

	/**
	 * Numbers are stored as Double, the type getInt expects to read back.
	 */
	protected void setValue(String key, int value) {
		table.rawset(key, new Double(value));
	}

	protected void setValue(String key, String value) {
		table.rawset(key, value);
	}

	protected void setValue(String key, boolean value) {
		table.rawset(key, value ? Boolean.TRUE : Boolean.FALSE);
	}

	protected void setValue(String key, b_2 value) {
		table.rawset(key, value);
	}

	protected void setValue(String key, Object value) {
		table.rawset(key, value);
	}

	/**
	 * Looks the method up through vm.a, so names inherited via "__index" can be found.
	 */
	protected static Object runMethodOnObject(
			b_2 receiver, String methodName, Object argument) {
		if (methodName == null)
			return null;
		if (receiver == null)
			return null;
		
		// The receiver is always the first argument; an Object[] argument is spread after it, e.g.
		// {a, b} becomes {receiver, a, b}, and any other argument becomes {receiver, argument}.
		Object[] actualArgs = new Object[] { receiver };
		if (argument != null) {
			if (argument instanceof Object[]) {
				Object[] argumentArray = (Object[]) argument;
				actualArgs = new Object[argumentArray.length + 1];
				for (int i = 0; i < argumentArray.length; i++) {
					actualArgs[i + 1] = argumentArray[i];
				}
			} else {
				actualArgs = new Object[2];
				actualArgs[1] = argument;
			}
			actualArgs[0] = receiver;
		}
		
		Object method = vm.a(receiver, methodName);
		// The method is called only when the lookup yields an f; any other value makes the call
		// return null.
		if (method != null && method instanceof f) {
			f controller = (f) method;
			Object[] result = vm.b(controller, actualArgs);
			// result[0] is read as a success flag; on failure each String after it is printed as a
			// stack trace and each Throwable has its trace printed.
			if (result.length > 0 && result[0] instanceof Boolean) {
				boolean success = ((Boolean) result[0]).booleanValue();
				if (!success) {
					System.err.println("Error executing script!");
					for (int i = 1; i < result.length; i++) {
						Object thisResult = result[i];
						if (thisResult instanceof String) {
							System.out.println("Stacktrace:\n"
									+ thisResult);
						}
						if (thisResult instanceof Throwable) {
							((Throwable) thisResult).printStackTrace();
						}
					}
				} else {
					// On success a value is returned only when exactly one follows the flag:
					// {TRUE, 5.0} gives 5.0, while {TRUE} or {TRUE, a, b} give null.
					if (result.length == 2)
						return result[1];
				}
			}
		}
		return null;
	}

	/**
	 * Same argument layout and result handling as the static version, but the closure is given
	 * directly instead of being looked up by name.
	 */
	protected Object runMethodOnObject(b_2 receiver,
			f controller, Object argument) {
		if (receiver == null)
			return null;
		
		Object[] actualArgs = new Object[] { receiver };
		if (argument != null) {
			if (argument instanceof Object[]) {
				Object[] argumentArray = (Object[]) argument;
				actualArgs = new Object[argumentArray.length + 1];
				for (int i = 0; i < argumentArray.length; i++) {
					actualArgs[i + 1] = argumentArray[i];
				}
			} else {
				actualArgs = new Object[2];
				actualArgs[1] = argument;
			}
			actualArgs[0] = receiver;
		}
		
		if (controller != null) {
			Object[] result = vm.b(controller, actualArgs);
			if (result.length > 0 && result[0] instanceof Boolean) {
				boolean success = ((Boolean) result[0]).booleanValue();
				if (!success) {
					System.err.println("Error executing script!");
					for (int i = 1; i < result.length; i++) {
						Object thisResult = result[i];
						if (thisResult instanceof String) {
							System.out.println("Stacktrace:\n"
									+ thisResult);
						}
						if (thisResult instanceof Throwable) {
							((Throwable) thisResult).printStackTrace();
						}
					}
				} else {
					if (result.length == 2)
						return result[1];
				}
			}
		}
		return null;
	}

	/**
	 * No receiver is prepended; a non-null argument is passed as the single argument, even when it
	 * is an array.
	 */
	protected Object runFunction(f controller, Object argument) {
		if (controller == null) {
			throw new IllegalArgumentException ("Cannot run null closure");
		}
		Object[] actualArgs = new Object[] {};
		if (argument != null) {
			actualArgs = new Object[] { argument };
		}
		Object[] result = vm.b(controller, actualArgs);
		if (result.length > 0 && result[0] instanceof Boolean) {
			boolean success = ((Boolean) result[0]).booleanValue();
			if (!success) {
				System.err.println("Error executing script!");
				for (int i = 1; i < result.length; i++) {
					Object thisResult = result[i];
					if (thisResult instanceof String) {
						System.out.println("Stacktrace:\n" + thisResult);
					}
					if (thisResult instanceof Throwable) {
						((Throwable) thisResult).printStackTrace();
					}
				}
			} else {
				if (result.length == 2)
					return result[1];
			}
		}
		return null;
	}

	protected Object runFunction(f controller) {
		return runFunction(controller, null);
	}

	/**
	 * The FunctionCall has a null receiver, so the closure runs as a plain function when the
	 * scheduler picks it up.
	 */
	protected void runFunctionOnMainThread(f controller, Object argument) {
		if (controller == null)
			return;
		FunctionCall call = new FunctionCall (null, controller, argument);
		TaskScheduler.getInstance().postEvent(call);
	}

	public void runFunctionOnMainThreadAfterDelay(f controller,
			Object argument, long delay) {
		if (controller == null)
			return;
		FunctionCall call = new FunctionCall (null, controller, argument);
		TaskScheduler.getInstance().postDelayed(call, delay);
	}

	protected void runFunctionOnMainThread(f controller, Object[] arguments) {
		if (controller == null)
			return;
		FunctionCall call = new FunctionCall (null, controller, arguments);
		TaskScheduler.getInstance().postEvent(call);
	}

	protected void runFunctionOnMainThread(f controller) {
		if (controller == null)
			return;
		FunctionCall call = new FunctionCall (null, controller, null);
		TaskScheduler.getInstance().postEvent(call);
	}

	/**
	 * Identical to runFunctionOnMainThread except that the call goes through postDeferred rather
	 * than postEvent.
	 */
	protected void runFunctionOnMainThreadWithHighPriority(f controller, Object argument) {
		if (controller == null)
			return;
		FunctionCall call = new FunctionCall (null, controller, argument);
		TaskScheduler.getInstance().postDeferred(call);
	}

	protected void runFunctionOnMainThreadWithHighPriority(f controller, Object[] arguments) {
		if (controller == null)
			return;
		FunctionCall call = new FunctionCall (null, controller, arguments);
		TaskScheduler.getInstance().postDeferred(call);
	}

	protected void runFunctionIfExists(f controller) {
		if (controller == null)
			return;
		runFunction(controller, null);
	}

	protected void runFunctionIfExists(f controller, Object arguments) {
		if (controller == null)
			return;
		runFunction(controller, arguments);
	}
	
	/**
	 * The method is resolved now, at posting time; if the name does not resolve to an f, nothing
	 * is posted.
	 */
	protected static void runMethodOnMainThread(b_2 receiver, String methodName, Object arguments) {
		if (methodName == null)
			return;
		if (receiver == null)
			return;
		Object method = vm.a(receiver, methodName);
		if (method != null && method instanceof f) {
			f controller = (f) method;
			FunctionCall call = new FunctionCall (receiver, controller, arguments);
			TaskScheduler.getInstance().postEvent(call);
		}
	}
	
	protected void runMethodOnMainThread(b_2 receiver, String methodName, Object[] arguments) {
		if (methodName == null)
			return;
		if (receiver == null)
			return;
		Object method = vm.a(receiver, methodName);
		if (method != null && method instanceof f) {
			f controller = (f) method;
			FunctionCall call = new FunctionCall (receiver, controller, arguments);
			TaskScheduler.getInstance().postEvent(call);
		}
	}
	
	/**
	 * The receiver is this instance's table, whereas the Object[] variant below passes this object
	 * itself.
	 */
	protected void runMethodOnMainThread(f controller) {
		if (controller == null)
			return;
		FunctionCall call = new FunctionCall (table, controller);
		TaskScheduler.getInstance().postEvent(call);
	}
	
	protected void runMethodOnMainThread(f controller, Object arguments) {
		if (controller == null)
			return;
		FunctionCall call = new FunctionCall (table, controller, arguments);
		TaskScheduler.getInstance().postEvent(call);
	}
	
	protected f getClosure(b_2 receiver, String methodName) {
		f method = null;
		Object tempMethod = vm.a(receiver, methodName);
		if (tempMethod instanceof f)
			method = (f) tempMethod;
		return method;
	}
	
	/**
	 * The receiver is this instance's table; the call is posted with postDelayed and the given
	 * delay.
	 */
	protected void runMethodOnMainThreadAfterDelay(f controller, Object argument, long delay) {
		FunctionCall call = new FunctionCall (table, controller, argument);
		TaskScheduler.getInstance().postDelayed(call, delay);
	}

	protected void runMethodOnMainThreadAfterDelay(FunctionCall call, long delay) {
		TaskScheduler.getInstance().postDelayed(call, delay);
	}

	protected void runMethodOnMainThread(b_2 parent, f controller, Object[] arguments) {
		if (controller == null)
			return;
		FunctionCall call = new FunctionCall (parent, controller, arguments);
		TaskScheduler.getInstance().postEvent(call);
	}
	
	protected void runMethodOnMainThread(f controller, Object[] arguments) {
		if (controller == null)
			return;
		FunctionCall call = new FunctionCall (this, controller, arguments);
		TaskScheduler.getInstance().postEvent(call);
	}

	protected void runMethodOnMainThreadWithHighPriority(f controller) {
		if (controller == null)
			return;
		FunctionCall call = new FunctionCall (this, controller);
		TaskScheduler.getInstance().postDeferred(call);
	}

	protected void runMethodOnMainThreadWithHighPriority(b_2 parent, f controller,
			Object arguments) {
		if (controller == null)
			return;
		FunctionCall call = new FunctionCall (parent, controller, arguments);
		TaskScheduler.getInstance().postDeferred(call);
	}

	protected void runMethodOnMainThreadWithHighPriority(f controller, Object arguments) {
		if (controller == null)
			return;
		FunctionCall call = new FunctionCall (this, controller, arguments);
		TaskScheduler.getInstance().postDeferred(call);
	}

	protected void runMethodOnMainThreadWithHighPriority(b_2 parent, f controller, Object[] arguments) {
		if (controller == null)
			return;
		FunctionCall call = new FunctionCall (parent, controller, arguments);
		TaskScheduler.getInstance().postDeferred(call);
	}
	
	protected void runMethodOnMainThreadWithHighPriority(f controller, Object[] arguments) {
		if (controller == null)
			return;
		FunctionCall call = new FunctionCall (this, controller, arguments);
		TaskScheduler.getInstance().postDeferred(call);
	}

	/**
	 * The module name, closure and upgrade flag are wrapped in a ScriptEvent and posted with
	 * postEvent.
	 */
	protected void initModuleOnMainThread(String moduleName, f controller, boolean upgrade) {
		ScriptEvent call = new ScriptEvent (moduleName, controller, upgrade);
		TaskScheduler.getInstance().postEvent(call);
	}
	
	protected void runClosureOnMainThread(f controller) {
		if (controller == null)
			return;
		TaskScheduler.getInstance().postClosure(controller);
	}

	/**
	 * Must be called before registerClass or any constructor, since both read vm.
	 */
	protected final static void registerVM(c vm) {
		BaseOperation.vm = vm;
	}

	/**
	 * Each committed name is read from the old VM's vm.c() and written into the new one, so
	 * prototypes and global functions stay reachable after the swap.
	 */
	protected final static void migrateVM(c newVM) {
		c oldVM = BaseOperation.vm;
		BaseOperation.vm = newVM;
		int nq = committedNames.size();
		for (int i = 0; i < nq; i++) {
			String key = (String) committedNames.elementAt(i);
			System.out.println("Migrating " + key);
			Object thisObject = oldVM.c().rawget(key);
			BaseOperation.vm.c().rawset(key, thisObject);
		}
	}

	// keys arrive interned (see rawget/rawset), so identity comparison is sufficient
	protected Object localGet(String key) {
		if ("className" == key)
			return className;
		// Builds a fresh table on each read, mapping 1.0, 2.0 and so on to the property names; for
		// example ["className", "properties"] becomes {1.0="className", 2.0="properties"}.
		if ("properties" == key) {
			b_2 names = new d();
			int np = propertyNames.size();
			for (int i = 0; i < np; i++) {
				String propertyName = (String) propertyNames.elementAt(i);
				names.rawset(new Double(i + 1), propertyName);
			}
			return names;
		}
		return null;
	}

	/**
	 * Returning true means the subclass consumed the write; the base versions claim nothing, so
	 * rawset stores the value in the table.
	 */
	protected boolean localSet(String key, boolean value) {
		return false;
	}

	protected boolean localSet(String key, double value) {
		return false;
	}

	protected boolean localSet(String key, String value) {
		return false;
	}

	protected boolean localSet(String key, f value) {
		return false;
	}

	protected boolean localSet(String key, Object value) {
		return false;
	}

	public b_2 getMetatable() {
		return table.getMetatable();
	}

	/**
	 * Counts the table's length plus the number of registered property names.
	 */
	public int len() {
		return table.len() + propertyNames.size();
	}

	/**
	 * Walks the property names first, then the table; with names [className, properties],
	 * next(null) gives className, next(className) gives properties, and next(properties) gives
	 * table.next(null).
	 */
	public Object next(Object oidx) {
		if (oidx == null) {
			return propertyNames.size() > 0 ? propertyNames.elementAt(0) : null;
					} else {
			if (propertyNames.contains(oidx)) {
				int propertyPos = propertyNames.indexOf(oidx);
				if (propertyPos != propertyNames.size() - 1)
					return propertyNames.elementAt(propertyPos + 1);
				return table.next(null);
			}
			return table.next(oidx);
		}
	}

	public Object rawget(Object oidx) {
		if (oidx == null)
			return null;
		// Keys are interned here so that localGet and localSet overrides can compare them with ==.
		String key = ((String) oidx).intern();
		Object localValue = localGet(key);
		if (localValue != null)
			return localValue;
		return table.rawget(key);
	}

	public void rawset(Object oidx, Object value) {
		if (oidx == null)
			return;
		String key = ((String) oidx).intern();
		// While AnimatorModule has pending animations, a write to an animatable key is queued with
		// it instead of applied.
		if (AnimatorModule.getInstance().hasPendingAnimations() && animatableNames.contains(key)) {
			AnimatorModule.getInstance().queueAnimation(this, key, value);
			return;
		} else if (value instanceof Double
				&& localSet(key, ((Double) value).doubleValue()))
			return;
		else if (value instanceof String && localSet(key, (String) value))
			return;
		else if (value instanceof Boolean
				&& localSet(key, ((Boolean) value).booleanValue()))
			return;
		else if (value instanceof f && localSet(key, (f) value))
			return;
		else if (value == null && (localSet(key, (String) null)
				|| localSet(key, (f) null) || localSet(key, (Object) null)
				|| localSet(key, 0)))
			return;
		else if (localSet(key, value))
			return;
		table.rawset(key, value);
	}

	public void setMetatable(b_2 metatable) {
		table.setMetatable(metatable);
	}

	public void updateWeakSettings(boolean weakKeys, boolean weakValues) {
		table.updateWeakSettings(weakKeys, weakValues);
	}

	/**
	 * Only Double targets are animated; the start value comes from localGet and must be a Double,
	 * and a later call for the same key replaces the earlier animation.
	 */
	public void addAnimation(String key, Object value, long startTime, long endTime) {
		if (value instanceof Double) {
			if (animations == null)
				animations = new Hashtable();
			double startValue = ((Double) localGet(key)).doubleValue();
			double endValue = ((Double) value).doubleValue();
			animations.put(key, new Animation (startValue, endValue, startTime, endTime));
		}
	}

	public void removeAnimation(String key) {
		if (animations == null)
			return;
		animations.remove(key);
	}

	/**
	 * Returns true when nothing is animating or the last animation ended in this frame, and false
	 * while any remain.
	 */
	public boolean animate(long frameTime) {
		if (animations == null)
			return true;
		Enumeration keys = animations.keys();
		ObjectList removeList = null;
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			Animation current = (Animation) animations.get(key);
			// Once frameTime reaches the end time the exact end value is written and the key is
			// marked for removal.
			if (frameTime >= current.endTime) {
				// Values are written through localSet, not the table, so only keys a subclass
				// handles in localSet(String, double) visibly change.
				localSet(key, current.endValue);
				if (removeList == null)
					removeList = new ObjectList();
				removeList.appendElement(key);
			} else {
				// Between the times, the easing interpolates; for example 0 to 100 over 1000 to
				// 2000 at frame 1500 yields whatever the interpolator returns for that point.
				localSet(key, current.easing.apply(current.startValue, current.endValue, current.startTime,
								current.endTime, frameTime));
			}
		}
		// Removal waits until the enumeration is done, so the Hashtable is not changed while its
		// keys are being walked.
		if (removeList != null) {
			int nr = removeList.size();
			for (int i = 0; i < nr; i++) {
				Object key = removeList.elementAt(i);
				animations.remove(key);
				animationFinished(key);
			}
			if (animations.size() == 0)
				return true;
		}
		return false;
	}

	/**
	 * Called once for each animation that reaches its end time, after it has been removed from the
	 * map.
	 */
	protected void animationFinished(Object key) {
		
	}
	
	public boolean isAnimating() {
		return animations != null && animations.size() > 0;
	}

	public String toString() {
		return className;
	}

	public Object[] getKeys() {
		return table.getKeys();
	}

	private static final class Animation {

		private double startValue;
		private double endValue;
		private long startTime;
		private long endTime;
		private DoubleFunction5 easing;

		public Animation(double startValue, double endValue, long startTime, long endTime) {
			// The four-argument form uses easing 1, which selects CubicBezierInterpolator.
			this (startValue, endValue, startTime, endTime, 1);
		}

		public Animation(double startValue, double endValue, long startTime, long endTime, int easing) {
			this.startValue = startValue;
			this.startTime = startTime;
			this.endValue = endValue;
			this.endTime = endTime;
			// Only 0 and 1 are handled: 0 picks ReverseLinearInterpolator and 1 picks
			// CubicBezierInterpolator.
			switch (easing) {
			case 0:
				this.easing = new ReverseLinearInterpolator();
				break;
			case 1:
				this.easing = new CubicBezierInterpolator();
				break;
			}
		}

	}
}
