/*
 * Exercises the embedded Lua state as the modules use it. It covers Java functions and a
 * Java-backed script class registered through BaseOperation, chunks compiled by LuaJ and loaded as
 * binary, protected calls, and dumping and reloading a function. One state is built once in
 * startVm, with print redirected into printed, and all tests share it, so the registrations exist
 * before any test runs. Scripts reach Java through the global twice and the Thing class;
 * Thing.last lets Java find the object a script created.
 */
package com.jallador.m2active.client.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import a.a.a.a.b_2;
import a.a.a.a.c;
import a.a.a.a.e;
import a.a.a.a.f;
import a.a.a.a.h;
import a.a.a.a.i;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.luaj.vm2.compiler.DumpState;
import org.luaj.vm2.compiler.LuaC;

public class VmTest {

	/**
	 * Set once in startVm and shared, so every test sees the same globals and registered classes.
	 */
	static c vm;
	/**
	 * Collects everything Lua's print writes, because the state's PrintStream wraps it.
	 */
	static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	/** A script class as the modules register them: a local property "size" and a method "hello". */
	public static class Thing extends BaseOperation {
		/**
		 * The most recently constructed Thing, so Java can reach the object a script made with
		 * Thing.new.
		 */
		static Thing last;
		double size;

		public Thing() {
			super("Thing");
			last = this;
		}

		protected Object localGet(String key) {
			// Gives size boxed as a Double, the form Lua numbers take on the Java side; every
			// other key goes to BaseOperation.
			return "size" == key ? new Double(size) : super.localGet(key);
		}

		/**
		 * Returns true only when the value went into the field; false leaves any other key to the
		 * caller.
		 */
		protected boolean localSet(String key, double value) {
			if ("size" != key) return false;
			size = value;
			return true;
		}
	}

	@BeforeClass
	public static void startVm() {
		// As FocusManager does: a state printing to a stream, handed to BaseOperation before registration.
		vm = new c(new PrintStream(printed, true));
		BaseOperation.registerVM(vm);
		AnimatorModule.register();
		BaseOperation.registerClass("Thing", Thing.class);
		// registerLocalProperty and registerMethod run between registerClass and commitClass, so
		// "size" and "hello" belong to Thing; twice is registered afterwards as a global.
		BaseOperation.registerLocalProperty("size");
		BaseOperation.registerMethod("hello", new i() {
			public int a(h frame, int nargs) {
				// Slot 0 is the receiver and slot 1 the first argument. o:hello('x') passes both,
				// so nargs is 2, and with size 7 the pushed string is "hello 7.0 x 2".
				frame.a("hello " + ((Thing) frame.a(0)).size + " " + frame.a(1) + " " + nargs);
				return 1;
			}
		});
		BaseOperation.commitClass();
		BaseOperation.registerGlobalFunction("twice", new i() {
			public int a(h frame, int nargs) {
				// A nil argument arrives as null; callsReturnResultsOrFailure expects this message
				// inside the Lua error.
				if (frame.a(0) == null) throw new IllegalArgumentException("twice needs a number");
				frame.a("ignored");
				// Two values are pushed but 1 is returned, so only the last push becomes the
				// result: twice(21) gives 42.
				frame.a(new Double(2 * ((Double) frame.a(0)).doubleValue()));
				return 1;
			}
		});
	}

	/** Compiles Lua source to a 5.1 binary chunk and loads it as the modules are loaded. */
	static f load(String source) throws Exception {
		ByteArrayOutputStream bin = new ByteArrayOutputStream();
		// strip is false, so the dump keeps debug information; "test" is the chunk name.
		DumpState.dump(LuaC.compile(new ByteArrayInputStream(source.getBytes("UTF-8")), "test"), bin, false);
		return e.a(new ByteArrayInputStream(bin.toByteArray()), vm.c());
	}

	@Test
	public void scriptUsesJavaFunctionsAndObjects() throws Exception {
		f chunk = load("print(twice(21))\n"
				+ "local o = Thing.new()\n"
				+ "o.size = 7\n"
				+ "o.color = 'red'\n"
				+ "local keys = {}\n"
				+ "for k in pairs(o) do keys[#keys + 1] = k end\n"
				+ "table.sort(keys)\n"
				+ "result = { obj = o, len = #o, size = o.size, color = o.color, cls = o.className,\n"
				+ "  hello = o:hello('x'), proto = getmetatable(o).__index == Thing, keys = table.concat(keys, ',') }\n"
				+ "return o, 'done'");
		// With no arguments, the result is TRUE followed by the chunk's two returns, hence length
		// 3.
		Object[] r = vm.b(chunk, null);
		assertEquals(3, r.length);
		assertEquals(Boolean.TRUE, r[0]);
		assertSame(Thing.last, r[1]);
		assertEquals("done", r[2]);
		// startsWith, because print ends 42 with a line break.
		assertTrue(printed.toString().startsWith("42"));
		b_2 result = (b_2) vm.a((Object) vm.c(), (Object) "result");
		// A second read of the same Lua table gives the identical Java object.
		assertSame(result, vm.a((Object) vm.c(), (Object) "result"));
		assertSame(Thing.last, result.rawget("obj"));
		assertEquals(7.0, Thing.last.size, 0);
		// "color" went to the backing table, read back through rawget from Java as well.
		assertEquals("red", Thing.last.rawget("color"));
		assertEquals("red", result.rawget("color"));
		assertEquals(new Double(7), result.rawget("size"));
		assertEquals("Thing", result.rawget("cls"));
		assertEquals("hello 7.0 x 2", result.rawget("hello"));
		assertEquals(Boolean.TRUE, result.rawget("proto"));
		assertEquals(new Double(3), result.rawget("len"));
		// Besides color and size, pairs over o is expected to list the __index, className and
		// properties entries.
		assertEquals("__index,className,color,properties,size", result.rawget("keys"));
		// A method found through the prototype chain from Java, as runMethodOnObject looks it up.
		assertTrue(vm.a((Object) Thing.last, (Object) "hello") instanceof i);
	}

	@Test
	public void callsReturnResultsOrFailure() throws Exception {
		// 4 * 2 = 8 and "s" .. "!" = "s!", after the TRUE flag in slot 0.
		Object[] ok = vm.b(load("local a, b = ... return a * 2, b .. '!'"), new Object[] { new Double(4), "s" });
		assertEquals(3, ok.length);
		assertEquals(new Double(8), ok[1]);
		assertEquals("s!", ok[2]);

		Object[] err = vm.b(load("error('boom')"), null);
		assertEquals(Boolean.FALSE, err[0]);
		assertTrue((String) err[1], ((String) err[1]).contains("boom"));

		Object[] javaErr = vm.b(load("return twice(nil)"), null);
		assertEquals(Boolean.FALSE, javaErr[0]);
		// An exception thrown in a Java function comes back as a failed call that keeps the
		// exception's message.
		assertTrue((String) javaErr[1], ((String) javaErr[1]).contains("twice needs a number"));

		Object[] inScript = vm.b(load("return pcall(twice)"), null);
		// pcall catches the error inside the script, so the outer call succeeds and slot 1 is
		// pcall's own false.
		assertEquals(Boolean.FALSE, inScript[1]);

		// A null function gives a failure result rather than an exception.
		assertEquals(Boolean.FALSE, vm.b(null, null)[0]);
		assertNull(vm.a("/NoSuchChunk", vm.c()));
	}

	@Test
	public void closuresDumpAndReload() throws Exception {
		f fn = (f) vm.b(load("local k = 5 return function() return 5 end"), null)[1];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Written out through fn.a.a and read back with e.a against the globals; the reloaded copy
		// must still return 5.
		fn.a.a(out);
		f again = e.a(new ByteArrayInputStream(out.toByteArray()), vm.c());
		assertEquals(new Double(5), vm.b(again, null)[1]);
		// Passing fn into a chunk that returns its arguments must give back an f equal to fn.
		assertEquals(fn, vm.b(load("return ...")    , new Object[] { fn })[1]);
	}
}
