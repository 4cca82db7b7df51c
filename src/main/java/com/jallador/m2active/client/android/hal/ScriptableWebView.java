package com.jallador.m2active.client.android.hal;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.controls.ResourceHandler;

/**
 * WebView with JavaScript enabled, driven by named commands passed to invoke.
 */
class ScriptableWebView extends WebView implements ScriptInvoker{

	public ScriptableWebView(Context context) {
		super(context);
		setWebViewClient(new WebViewEvents());

		getSettings().setJavaScriptEnabled(true);

		setOnTouchListener(new FocusOnTouchListener());
	}

	/**
	 * Invokes methods (commands) on the ScriptableWebView. Currently supported
	 * methods are:<br>
	 * void setListener(ResourceHandler listener); <br>
	 * void loadUrl(String url); <br>
	 * void loadHtml(String html, String baseurl); <br>
	 * void back(); <br>
	 * void forward(); <br>
	 * void refresh(); <br>
	 * 
	 * @param methodName
	 *          the name of the method to be invoked
	 * @param args
	 *          an array of the parameters to pass to the method
	 * @return always null; the command runs later on the UI thread
	 */
	public Object invoke(String methodName, Object[] args) {
		// The command runs later on the UI thread, so its argument errors are thrown there and
		// never reach the caller.
		M2ActiveClient.activeClient.runOnUiThread(new JsCommandTask(methodName, args));
		return null;
	}

	/**
	 * Listener that is told about page events and decides whether an URL
	 * is allowed or not.
	 */
	private ResourceHandler listener = null;

	/**
	 * Sends page events to the listener. With no listener set, every URL loads.
	 */
	class WebViewEvents extends WebViewClient{

		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
			if(listener != null){
				listener.onLoadFailed();
			}
		}

		public void onPageFinished(WebView view, String url){
			if(listener != null){
				listener.onFinish();
			}
		}

		public void onLoadResource(WebView view, String url){
			// A resource the listener refuses stops the whole page load.
			if(listener != null && !listener.canHandle(url)){
				view.stopLoading();
			}
		}

		public boolean shouldOverrideUrlLoading(WebView view, String url){
			// Returning true keeps the WebView from loading the URL, so refused URLs are never
			// opened.
			return listener != null ? !listener.canHandle(url) : false;
		}
	}


	private class JsCommandTask implements Runnable{

		private String name;
		private Object[] args;

		public JsCommandTask(String name, Object[] args){
			this.name = name;
			this.args = args;
		}

		public void run(){
			if("setListener".equals(name)){
				// Just checking parameter correctness
				if(args == null || args.length != 1) throw new IllegalArgumentException("setListener expects 1 parameter: WebViewListener");
				// A null argument clears the listener; an argument of another type fails the cast.
				listener = (ResourceHandler) args[0];
			}else if("loadUrl".equals(name)){
				if(args == null || args.length != 1 || !(args[0] instanceof String)){
					throw new IllegalArgumentException("Expected parameter <url>");
				}
				String url = (String) args[0];
				loadUrl(url);
			}else if("loadHtml".equals(name)){
				if(args == null || args.length != 2){
					throw new IllegalArgumentException("loadHtml expects 2 parameters: html, baseurl");
				}
				// Both arguments must be Strings; the HTML is loaded as UTF-8 text/html with no
				// history URL.
				String html = (String) args[0], baseUrl = (String) args[1];
				loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
			}else if("back".equals(name)){
				goBack();
			}else if("forward".equals(name)){
				goForward();
			}else if("refresh".equals(name)){
				reload();
			}else{
				throw new IllegalArgumentException("Unknown method " + name);
			}
		}
	}

	/**
	 * Takes focus on press and release so the page receives key input. Returns false so the
	 * WebView still handles the touch.
	 */
	private class FocusOnTouchListener implements OnTouchListener{

		public boolean onTouch(View view, MotionEvent motionEvent){
			switch(motionEvent.getAction()){
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if(!view.hasFocus()){
						view.requestFocus();
					}
					break;
			}
			return false;
		}
	}
}
