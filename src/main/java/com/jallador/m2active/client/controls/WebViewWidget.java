/*
 * Wraps a native web view peer as a scriptable view. Script calls are forwarded to the peer by
 * name, and the peer's callbacks are relayed to a script listener on the main thread. URL prefixes
 * added from script block matching navigations before the peer loads them. The class is registered
 * only when the platform supports the native view.
 */
package com.jallador.m2active.client.controls;

import com.jallador.m2active.client.ObjectList;
import com.jallador.m2active.client.platform.Platform;

import a.a.a.a.h;
import a.a.a.a.i;
import a.a.a.a.b_2;

public class WebViewWidget extends PeeredView implements ResourceHandler {

    /**
     * Script object set through the listener property. It receives loadingFailed,
     * loadingCompleted, blockedUrl and willLoadUrl.
     */
    private b_2 listener = null;
    /**
     * Guarded by its own monitor, because canHandle reads it while the addBlockedUrlPrefix
     * function appends to it.
     */
    private ObjectList blockedUrlPrefixes = new ObjectList();

    public WebViewWidget() {
	super("WebView", Platform.getInstance().getPlatform().getNativeView("WebView", null));
	Object[] args = new Object[] { this };
	// Registers this widget with the peer for onLoadFailed, onFinish and canHandle, so it is done
	// before any load can be started.
	peer.callScript("setListener", args);
    }

    public static final void register() {
	// Without native support, neither the WebView class nor its methods are registered.
	if (Platform.getInstance().getPlatform().supportsNativeView("WebView")) {
	    registerClass("WebView", WebViewWidget.class);
	    registerParent("View");
	    registerMethod("loadUrl", new LoadUrlFunction());
	    registerMethod("loadHtml", new LoadHtmlFunction());
	    registerMethod("back", new BackFunction());

	    registerMethod("forward", new ForwardFunction());
	    registerMethod("refresh", new RefreshFunction());

	    registerMethod("addBlockedUrlPrefix",
		    new AddBlockedUrlPrefixFunction());

	    registerLocalProperty("listener");

	    commitClass();
	}
    }

    public void loadUrl(String url) {
	Object[] args = new Object[] { url };
	peer.callScript("loadUrl", args);
    }

    public void loadHtml(String htmlData, String baseUrl) {
	Object[] args = new Object[] { htmlData, baseUrl };
	peer.callScript("loadHtml", args);
    }

    public void goBack() {
	peer.callScript("back", null);
    }

    public void goForward() {
	peer.callScript("forward", null);
    }

    public void refresh() {
	peer.callScript("refresh", null);
    }

    protected boolean localSet(String property, Object value) {
	// Compares by reference, so it matches only when the caller passes the same interned literal.
	if ("listener" == property) {
	    listener = (b_2) value;
	    return true;
	} else {
	    return super.localSet(property, value);
	}
    }

    @Override
    public void onLoadFailed() {
	runMethodOnMainThread(listener, "loadingFailed", null);
    }

    @Override
    public void onFinish() {
	runMethodOnMainThread(listener, "loadingCompleted", null);
    }

    @Override
    public boolean canHandle(String url) {

	boolean blocked = false;
	synchronized (blockedUrlPrefixes) {
	    for (int i = 0; i < blockedUrlPrefixes.size(); i++) {
		if (url.startsWith((String) blockedUrlPrefixes.elementAt(i))) {
		    blocked = true;
		    break;
		}
	    }
	}

	if (blocked) {
	    runMethodOnMainThread(listener, "blockedUrl", url);
	    return false;
	} else {
	    runMethodOnMainThread(listener, "willLoadUrl", url);
	    return true;
	}
    }

    private static class AddBlockedUrlPrefixFunction implements i {

	@Override
	public int a(h args, int nargs) {

	    // Argument counts include the widget itself as the first argument, so this function takes
	    // the widget plus one prefix.
	    if (nargs != 2) {
		throw new RuntimeException(
			"Incorrect number of arguments, expecting urlprefix");
	    }

	    WebViewWidget webview = (WebViewWidget) args.a(0);
	    String prefix = (String) args.a(1);
	    synchronized (webview.blockedUrlPrefixes) {
		webview.blockedUrlPrefixes.appendElement(prefix);
	    }

	    return 0;
	}
    }

    private static class RefreshFunction implements i {
	@Override
	public int a(h args, int nargs) {

	    // Only the widget is expected.
	    if (1 != nargs) {
		throw new RuntimeException("Incorrect number of arguments");
	    }
	    WebViewWidget webview = (WebViewWidget) args.a(0);
	    webview.refresh();

	    return 0;
	}
    }

    private static class ForwardFunction implements i {
	@Override
	public int a(h args, int nargs) {

	    if (1 != nargs) {
		throw new RuntimeException("Incorrect number of arguments");
	    }
	    WebViewWidget webview = (WebViewWidget) args.a(0);
	    webview.goForward();

	    return 0;
	}
    }

    private static class BackFunction implements i {
	@Override
	public int a(h args, int nargs) {

	    if (1 != nargs) {
		throw new RuntimeException("Incorrect number of arguments");
	    }
	    WebViewWidget webview = (WebViewWidget) args.a(0);
	    webview.goBack();

	    return 0;
	}
    }

    private static class LoadUrlFunction implements i {

	@Override
	public int a(h args, int nargs) {

	    // The widget plus the URL.
	    if (2 != nargs) {
		throw new RuntimeException(
			"Incorrect number of arguments, expecting url");
	    }

	    WebViewWidget webview = (WebViewWidget) args.a(0);
	    webview.loadUrl((String) args.a(1));

	    return 0;
	}
    }

    private static class LoadHtmlFunction implements i {

	@Override
	public int a(h args, int nargs) {

	    // The widget, the HTML text and the base URL.
	    if (3 != nargs) {
		throw new RuntimeException(
			"Incorrect number of arguments, expecting html,baseurl");
	    }

	    WebViewWidget webview = (WebViewWidget) args.a(0);
	    webview.loadHtml((String) args.a(1), (String) args.a(2));

	    return 0;
	}
    }

}
