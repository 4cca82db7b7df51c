/*
 * Hosts the one thread that runs client scripts. initialize builds the single instance, whose
 * constructor creates the interpreter, runs /Config and registers every library binding. start
 * then launches run() on a new thread and starts the TaskScheduler. run() executes the bootstrap
 * and then loops, taking items from the scheduler and dispatching each by type to script calls,
 * named invocations, module loads, plain Runnables or pooled input events. The static primaryView
 * and modalView fields decide where input events go, and shutdown clears the static state, so a
 * fresh initialize is allowed only after shutdown.
 */
package com.jallador.m2active.client.runtime;

import a.a.a.a.c;
import a.a.a.a.e;
import a.a.a.a.f;

import com.jallador.m2active.client.contacts.AddressBook;
import com.jallador.m2active.client.contacts.ContactPicker;
import com.jallador.m2active.client.contacts.NativeEmailClient;
import com.jallador.m2active.client.controls.ActivityIndicator;
import com.jallador.m2active.client.controls.Button;
import com.jallador.m2active.client.controls.Control;
import com.jallador.m2active.client.controls.ControllerView;
import com.jallador.m2active.client.controls.DatePicker;
import com.jallador.m2active.client.controls.ImageManager;
import com.jallador.m2active.client.controls.ImageView;
import com.jallador.m2active.client.controls.KeyboardButton;
import com.jallador.m2active.client.controls.KeyboardManager;
import com.jallador.m2active.client.controls.Label;
import com.jallador.m2active.client.controls.LayoutManagers;
import com.jallador.m2active.client.controls.NavigationControllerView;
import com.jallador.m2active.client.controls.PopupAlert;
import com.jallador.m2active.client.controls.ProgressBar;
import com.jallador.m2active.client.controls.ScriptLayout;
import com.jallador.m2active.client.controls.Screen;
import com.jallador.m2active.client.controls.ScrollView;
import com.jallador.m2active.client.controls.TabControllerView;
import com.jallador.m2active.client.controls.TableView;
import com.jallador.m2active.client.controls.TextField;
import com.jallador.m2active.client.controls.TextViewControl;
import com.jallador.m2active.client.controls.VideoView2;
import com.jallador.m2active.client.controls.View2;
import com.jallador.m2active.client.controls.WebViewWidget;
import com.jallador.m2active.client.controls.map.Coordinate;
import com.jallador.m2active.client.controls.map.MapView2;
import com.jallador.m2active.client.controls.map.POI;
import com.jallador.m2active.client.customcontrols.CustomControlChecker;
import com.jallador.m2active.client.auth.AuthenticationManager;
import com.jallador.m2active.client.http.HttpClient;
import com.jallador.m2active.client.http.HttpDeleteOperation;
import com.jallador.m2active.client.http.HttpGetOperation;
import com.jallador.m2active.client.http.HttpOperation;
import com.jallador.m2active.client.http.HttpPostOperation;
import com.jallador.m2active.client.http.HttpPutOperation;
import com.jallador.m2active.client.location.LocationModule;
import com.jallador.m2active.client.location.LocationProvider;
import com.jallador.m2active.client.media.AudioPlayer;
import com.jallador.m2active.client.media.File2;
import com.jallador.m2active.client.media.Media;
import com.jallador.m2active.client.media.MediaPicker;
import com.jallador.m2active.client.network.NetworkTransport;
import com.jallador.m2active.client.network.SocketConnectionManager;
import com.jallador.m2active.client.platform.Platform;
import com.jallador.m2active.client.pool.PoolItem;
import com.jallador.m2active.client.pool.PoolPoint;
import com.jallador.m2active.client.pool.PooledCharFlag;
import com.jallador.m2active.client.pool.PooledDoublePair;
import com.jallador.m2active.client.pool.PooledFlags;
import com.jallador.m2active.client.push.PushRegisterModule;
import com.jallador.m2active.client.util.ColorUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Runs all script work on one thread that drains the TaskScheduler queue; the static initialize, start
 * and shutdown calls control its lifecycle.
 */
public class FocusManager implements Runnable {
	/**
	 * Set by initialize and cleared by shutdown; start throws while it is null.
	 */
	private static FocusManager instance;
	/**
	 * Volatile because shutdown() may clear it from another thread while the loop in run() polls it.
	 */
	private static volatile boolean running = false;
	/**
	 * Recorded at the top of run(); assertOnMainThread compares the calling thread against it.
	 */
	private static Thread mainThread = null;

	/**
	 * Receives pointer events after they are translated by its translatedX and translatedY; the
	 * first view set stays until that same view is cleared.
	 */
	private static volatile View2 primaryView = null;
	/**
	 * While non-null, key and flag events reach it before Screen does, and back handling through
	 * the active menu or application exit is skipped.
	 */
	private static volatile View2 modalView = null;


	/**
	 * Created once per instance and used for every script item that run() dispatches, so all of
	 * them share its state.
	 */
	private c interpreter;

	/**
	 * The interpreter must exist before runConfig uses it, and /Config executes before any library
	 * binding is registered.
	 */
	private FocusManager() {
		interpreter = new c(System.out);
		runConfig();
		registerLibraries(interpreter);
	}

	/**
	 * Throws if an instance already exists; only shutdown() clears it, which allows a new initialize.
	 */
	public final static synchronized void initialize() {
		if (instance != null) {
			throw new IllegalStateException("Main already instantiated");
		}
		instance = new FocusManager();
	}

	/**
	 * The running check and set happen under the class lock, so a second or concurrent call starts
	 * no further thread.
	 */
	public final static synchronized void start() {
		if (instance == null) {
			throw new IllegalStateException("Please call init() first");
		}
		if (!running) {
			running = true;
			// The loop thread is started before the scheduler, and it records itself as mainThread
			// only once run() begins.
			new Thread(instance).start();
			TaskScheduler.getInstance().start();
		}
	}

	private void runConfig() {
		// /Config is looked up by name and run with no arguments.
		f configFunction = interpreter.a("/Config",interpreter.c());
		Object[] results = interpreter.b(configFunction,null);
		// Result convention used throughout this class: element 0 is a Boolean status, and only
		// Boolean false counts as failure, so an empty array or a non-Boolean first element passes
		// silently; elements from index 1 are reported, Strings as stack traces and Throwables
		// through printStackTrace.
		if (results.length > 0 && results[0] instanceof Boolean && !((Boolean) results[0]).booleanValue()) {
			System.err.println("Error executing config script!");
			for (int i = 1; i < results.length; i++) {
				Object result = results[i];
				if (result instanceof String) {
					System.out.println("Stacktrace:\n" + result);
				}
				if (result instanceof Throwable) {
					((Throwable) result).printStackTrace();
				}
			}
		}
	}

	private void runBootstrap() {
		// When the first four bytes do not match the expected header, the platform decrypt is
		// applied before the bytes are parsed.
		byte[] bytes = ColorUtil.readResource("bootstrap.lbc");
		if (bytes[0] != 27 || bytes[1] != (byte) 'L' || bytes[2] != (byte) 'u' || bytes[3] != (byte) 'a') {
			// We have an encrypted file, decrypt it.
			System.out.println("Attempting decrypt of bootstrap");
			bytes = Platform.getInstance().getPlatform().decrypt(bytes);
			System.out.println("Decryped bootstrap, size: " + bytes.length);
		}
		ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
		try {
			// The bytes, decrypted or not, are read through a stream together with
			// interpreter.c(), and the result goes through the same failure reporting as
			// runConfig.
			f bootstrapFunction = e.a(stream,interpreter.c());
			Object[] results = interpreter.b(bootstrapFunction,null);
			if (results.length > 0 && results[0] instanceof Boolean && !((Boolean) results[0]).booleanValue()) {
				System.err.println("Error executing bootstrap script!");
				for (int i = 1; i < results.length; i++) {
					Object result = results[i];
					if (result instanceof String) {
						System.out.println("Stacktrace:\n" + result);
					}
					if (result instanceof Throwable) {
						((Throwable) result).printStackTrace();
					}
				}
			}
		} catch (IOException e) {

		}

	}

	private void enableKeyboard() {
		// Queued rather than called directly, with a delay argument of 200, so it runs later as an
		// ordinary item of the loop below.
		TaskScheduler.getInstance().postDelayed(new InvocationRequest("/keyboardbootstrap"),200L);
	}

	/**
	 * Until run() has recorded the loop thread, and again after shutdown(), calls from any thread
	 * pass.
	 */
	public final static void assertOnMainThread() {
		if (mainThread != null && Thread.currentThread() != mainThread) throw new RuntimeException("This method is only allowed to be called from the main thread");
	}

	public void run() {
		// Recorded first, so the bootstrap scripts and every later item pass assertOnMainThread.
		mainThread = Thread.currentThread();
		runBootstrap();
		// The keyboard bootstrap is queued only on screens that report pointer support.
		if (Platform.getInstance().getScreen().hasPointerSupport()) {
			enableKeyboard();
		}
		TaskScheduler scheduler = TaskScheduler.getInstance();
		// running is checked only between items, so after shutdown the item in progress still
		// finishes.
		while (running) {
			Object item = scheduler.next();
			if (item instanceof FunctionCall) {
				// We simply run the script under this thread!
				FunctionCall call = (FunctionCall) item;
				f function = call.getFunction();
				Object[] results = interpreter.b(function,call.getFullArguments());
				// The target's onScriptFinished fires after every call, even when the results
				// report failure, and before that failure is logged.
				if (call.getTarget() != null) {
					call.getTarget().onScriptFinished(call);
				}
				if (results.length > 0 && results[0] instanceof Boolean && !((Boolean) results[0]).booleanValue()) {
					System.err.println("Error executing script!");
					for (int i = 1; i < results.length; i++) {
						Object res = results[i];
						if (res instanceof String) {
							System.out.println("Stacktrace:\n" + res);
						}
						if (res instanceof Throwable) {
							((Throwable) res).printStackTrace();
						}
					}
				}
			} else if (item instanceof InvocationRequest) {
				InvocationRequest request = (InvocationRequest) item;
				try {
					String name = request.getName();
					// A name that resolves to null is skipped without any message.
					f function = interpreter.a(name,interpreter.c());
					if (function != null) {
						// Results of this call are not examined, so only a thrown exception is
						// reported; it is drawn on screen with the prefix 1 plus the exception
						// class name.
						interpreter.a(function,request.getArguments());
					}
				} catch (Throwable ex) {
					System.err.println("Error executing script!");
					System.err.println(ex.getMessage());
					ex.printStackTrace();
					Platform.getInstance().getScreen().drawError("1" + ex.getClass().getName());
				}
			} else if (item instanceof ScriptEvent) {
				ScriptEvent scriptEvent = (ScriptEvent) item;
				// For a name ModuleManager reports as missing, the script is not run but handed to
				// storeModule; otherwise it runs, and on success finishLoading records it.
				if (!ModuleManager.isMissing(scriptEvent.getScriptName())) {
					Object[] results = interpreter.a(scriptEvent.getScript());
					if (results.length > 0 && results[0] instanceof Boolean) {
						if (((Boolean) results[0]).booleanValue()) {
							ModuleManager.finishLoading(scriptEvent.getScriptName(),scriptEvent.getScript(),scriptEvent.isUpgrade());
							if (scriptEvent.isUpgrade()) {
								// After an upgrade, the value named upgrade in interpreter.c() is
								// not called here but queued as a FunctionCall with no target, so
								// it runs as a later loop item.
								f functionToRunAfterUpgrade = (f) interpreter.a(interpreter.c(),"upgrade");
								if (functionToRunAfterUpgrade != null) {
									TaskScheduler.getInstance().postEvent(new FunctionCall(null,functionToRunAfterUpgrade,null));
								}
							}
						} else {
							System.err.println("Error executing script!");
							for (int i = 1; i < results.length; i++) {
								Object res = results[i];
								if (res instanceof String) {
									System.out.println("Stacktrace:\n" + res);
								}
								if (res instanceof Throwable) {
									((Throwable) res).printStackTrace();
								}
							}
						}
					}
				} else {
					ModuleManager.storeModule(scriptEvent.getScriptName(),scriptEvent.getScript());
				}
			} else if (item instanceof Runnable) {
				// Errors from a plain Runnable are drawn with the prefix 2.
				try {
					((Runnable) item).run();
				} catch (Throwable ex) {
					ex.printStackTrace();
					Platform.getInstance().getScreen().drawError("2" + ex.getClass().getName());
				}
			} else if (item instanceof PoolItem) {
				// The pooled item is reset after this try, so it is reset even when handling
				// threw; errors here are drawn with the prefix 3.
				try {
					// A PoolPoint goes only to primaryView, shifted first by that view's offsets;
					// while primaryView is null it falls through to the later branches.
					if (item instanceof PoolPoint && primaryView != null) {
						((PoolPoint) item).translate(primaryView.translatedX,primaryView.translatedY);
						primaryView.dispatchEvent((PoolItem) item);
					} else if (item instanceof PooledDoublePair) {
						PooledDoublePair pair = (PooledDoublePair) item;
						// The pair's two values are passed to Screen.redraw, and the pair is then
						// marked in use.
						Screen.redraw(pair.getFirst(),pair.getSecond());
						pair.markInUse();
					} else if (item instanceof PooledFlags && ((PooledFlags) item).isBack() && Screen.getActiveMenu() != null && modalView == null) {
						if (Screen.getActiveMenu().isEnabledRecursively()) {
							Screen.getActiveMenu().performClick();
						} else {
							((PooledFlags) item).markInUse();
						}
					} else if (item instanceof PooledFlags && ((PooledFlags) item).isBack() && Screen.isExitAvailable() && modalView == null) {
						Platform.getInstance().getPlatform().exitApplication();
					} else {
						PoolItem poolItem = (PoolItem) item;
						// Key and flag events go to the modal view first; Screen.dispatchEvent
						// receives them only if the modal view left them unmarked.
						if (poolItem instanceof PooledCharFlag || poolItem instanceof PooledFlags) {
							if (modalView != null) {
								modalView.dispatchEvent(poolItem);
							}
						}
						if (!poolItem.isInUse()) {
							Screen.dispatchEvent(poolItem);
						}
					}
				} catch (Throwable ex) {
					System.err.println("Error executing event!");
					ex.printStackTrace();
					Platform.getInstance().getScreen().drawError("3" + ex.getClass().getName());
				}
				((PoolItem) item).reset();
			}
		}
	}

	/**
	 * The VM is handed to BaseOperation before any other module registers, and import is bound
	 * through registerGlobalFunction before the remaining modules are registered in this fixed
	 * order.
	 */
	private void registerLibraries(c vm) {
		BaseOperation.registerVM(vm);
		BaseOperation.registerGlobalFunction("import",new CustomControlChecker());
		SocketConnectionManager.register();
		NetworkTransport.register();

		AuthenticationManager.register();
		View2.register();
		Control.register();
		Label.register();
		Button.register();
		Serializer.init();
		ScriptLayout.register();
		LayoutManagers.register();
		AnimatorModule.register();
		ScrollView.register();
		TableView.register();
		ImageManager.register();
		ImageView.registerImageView();
		FontManager.init();
		ControllerView.registerBindings();
		ModuleManager.init();
		NavigationControllerView.register();
		TextField.register();
		TextViewControl.register();
		TabControllerView.registerBindings();
		ModelController.init();
		PersistenceModule.register();
		RuntimeModule.register();
		TimerModule.register();
		PlatformModule.init();
		PopupAlert.registerAlert();
		Screen.register();
		SessionModule.register();
		KeyboardButton.register();
		KeyboardManager.initKeyboardManager();
		LocationModule.register();
		LocationProvider.register();
		ActivityIndicator.register();
		HttpOperation.register();
		HttpGetOperation.register();
		HttpDeleteOperation.register();
		HttpPostOperation.register();
		HttpPutOperation.register();
		HttpClient.register();
		AudioPlayer.register();
		WebViewWidget.register();
		MapView2.register();
		POI.register();
		Coordinate.register();
		VideoView2.register();
		NativeEmailClient.register();
		DocumentHandler.init();
		MediaPicker.register();
		PushRegisterModule.register();
		Media.register();
		File2.register();
		ProgressBar.registerProgressBar();
		DatePicker.register();
		CryptoModule.register();
		CryptoKey.init();
		AddressBook.register();
		ContactPicker.register();

	}

	/**
	 * Covers only the network transport, timers, platform, image and font caches and loaded
	 * modules; the other modules registered above have no release call here.
	 */
	private static void unregisterLibraries() {
		NetworkTransport.release();
		TimerModule.shutdown();
		Platform.reset();
		ImageManager.getInstance().clearAll();
		FontManager.getInstance().clear();
		ModuleManager.clearLoaded();
	}

	public final static void setPrimaryView(View2 view) {
		// Later calls are ignored until clearPrimaryView is given the current view.
		if (primaryView == null) {
			primaryView = view;
		}
	}

	public final static void clearPrimaryView(View2 view) {
		// Passing any other view does nothing, so a stale view cannot clear its replacement.
		if (primaryView == view) {
			primaryView = null;
		}
	}

	public final static void setModalView(View2 view) {
		// Unlike setPrimaryView, this replaces whatever modal view is current.
		modalView = view;
	}

	public final static void clearModalView(View2 view) {
		if (modalView == view) {
			modalView = null;
		}
	}

	public final static void shutdown() {
		// The loop finishes its current item and then exits. Clearing instance permits a later
		// initialize.
		running = false;
		// With mainThread cleared, assertOnMainThread passes on any thread from here on.
		TaskScheduler.getInstance().stop();
		mainThread = null;
		instance = null;
		unregisterLibraries();
	}

}
