/*
 * Bundles a script function with an optional table, an argument array and a timer target.
 * getFullArguments builds the actual call arguments, putting the table first when there is one.
 */
package com.jallador.m2active.client.runtime;

import com.jallador.m2active.client.pool.PoolItem;

// A pooled call of a closure, with an optional table passed as first argument.
public class FunctionCall extends PoolItem {
	TimerListener target = null;
	a.a.a.a.b_2 table;
	a.a.a.a.f function;
	Object[] arguments;

	public FunctionCall(a.a.a.a.b_2 table, a.a.a.a.f f) {
		this.table = table;
		function = f;
		arguments = null;
	}
	public FunctionCall(a.a.a.a.b_2 table, a.a.a.a.f f, Object arg) {
		this.table = table;
		function = f;
		arguments = new Object[1];
		arguments[0] = arg;
	}

	public FunctionCall(a.a.a.a.b_2 table, a.a.a.a.f f, Object[] args) {
		this.table = table;
		function = f;
		arguments = args;
	}

	public a.a.a.a.f getFunction() { return function; }
	/**
	 * With table T and arguments [a, b] this returns a new array [T, a, b]; with no or empty
	 * arguments it returns [T]; with no table it returns the stored array itself, which may be
	 * null.
	 */
	public Object[] getFullArguments() {
		Object[] args;

		if (table != null) {
			if (arguments != null && arguments.length > 0) {
				args = new Object[arguments.length+1];

				args[0] = table;

				System.arraycopy(arguments, 0, args, 1, arguments.length);
			}
			else {
				args = new Object[] { table };
			}
		}
		else {
			args = arguments;
		}
		return args;
	}
	public TimerListener getTarget() { return target; }
	public void setTarget(TimerListener target) { this.target = target; }

}
