package com.jalvozo.xunyu.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.jalvozo.xunyu.webview.parser.MessageParser;
import com.jalvozo.xunyu.webview.utils.BridgeJsUtils;
import com.orhanobut.logger.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 增加JS与JAVA通讯的回调
 */
@SuppressLint("SetJavaScriptEnabled")
public class BridgeWebView extends WebView {

	/**
	 * Reply callbacks, keyed by generated callback id or by function name. An entry is removed
	 * once its reply is handled, and destroy empties the map but keeps it non-null.
	 */
	private Map<String, ResponseCallback> pendingCallbacks = new HashMap<>();
	/**
	 * Handlers looked up by the handler name of a page call; destroy sets this to null.
	 */
	private Map<String, MessageHandler> messageHandlers = new HashMap<>();
	/**
	 * Used by fetchQueue for page calls with an empty handler name. setDefaultHandler may replace
	 * it, including with null, in which case such calls are dropped.
	 */
	private MessageHandler defaultHandler = new DefaultMessageHandler();
	/**
	 * When true, shouldInterceptRequest first asks interceptAssetRequest for a local response.
	 */
	private boolean assetCacheEnabled = false;
	/**
	 * Buffer for messages sent before the first page finishes. onPageFinished sets it to null
	 * after flushing, and that null is what makes enqueueMessage send directly from then on.
	 */
	private List<BridgeMessage> startupMessages = new ArrayList<>();
	/**
	 * Pre-incremented for every callback id, so ids start at 1.
	 */
	private long callbackId = 0;

	private BridgeWebViewClient webViewClient;
	private WebChromeClient chromeClient;
	/**
	 * Both containers are set only when the constructing context is an Activity; otherwise custom
	 * fullscreen views are not attached.
	 */
	FrameLayout contentView = null;
	FrameLayout customViewContainer = null;

	private PageListener pageListener = null;
	private ChromeClientListener chromeClientListener;
	private ErrorListener errorListener = null;
	/**
	 * URL of the previous finished page, compared in onPageFinished to set urlChanged.
	 */
	private String lastUrl = "";
	private String currentUrl = "";
	private boolean ready = false;
	boolean pageStarted;
	private boolean urlChanged;
	private boolean pageFinished;

	/**
	 * Ignores the call and never invokes its callback. It is registered for each name in the
	 * call-native config, so fetchQueue finds a handler for those names.
	 */
	private MessageHandler noopHandler = new MessageHandler() {
		@Override
		public void handle(String handlerName, Object data, ResponseCallback callback) {
		}
	};

	public BridgeWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSettings(context);
	}

	public BridgeWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initSettings(context);
	}

	public BridgeWebView(Context context) {
		super(context);
		initSettings(context);
	}

	@Override
	public BridgeWebViewClient getWebViewClient() {
		return webViewClient;
	}

	private void enqueueMessage(BridgeMessage bridgeMessage) {
		// Messages keep their call order in startupMessages until onPageFinished flushes them;
		// after that each message is sent immediately.
		if (startupMessages != null) {
			startupMessages.add(bridgeMessage);
		} else {
			sendToJs(bridgeMessage);
		}
	}

	/**
	 * h5 call native的白名单注册
	 */
	private void registerConfiguredHandlers() {
		// Entries that are not objects or that have an empty name are skipped, and an entry that
		// throws is logged without stopping the loop. Because this runs from the constructor, a
		// handler a caller registers later under the same name replaces the no-op one.
		JSONArray callNativeArray = JsCallConfigLoader.getInstance().getCallNativeConfig(getContext());
		if (callNativeArray != null && callNativeArray.length() > 0) {
			int arrayLength = callNativeArray.length();
			for (int index = 0; index < arrayLength; index++) {
				try {
					JSONObject object = callNativeArray.optJSONObject(index);
					if (object != null) {
						String scheme = object.optString("name");
						if (!TextUtils.isEmpty(scheme)) {
							registerHandler(scheme, noopHandler);
						}
					}
				} catch (Exception e) {
					Logger.e(e, "get exception here");
				}
			}
		}
	}

	private void dispatchPermissionRequest(RequestMessage msg) {
		if (msg != null) {
			String scheme = msg.getScheme();
			JSONArray callNativeArray = JsCallConfigLoader.getInstance().getCallNativeConfig(getContext());
			// This is the default when no config entry matches. The loop does not stop at a match,
			// so the last entry with the scheme's name wins, and a matching entry with no
			// permission key yields 0 from optInt. For example, entries {name a, permission 1} and
			// then {name a, permission 2} give scheme a the value 2, while an unlisted scheme
			// keeps 3.
			int permission = 3;
			if (callNativeArray != null && callNativeArray.length() > 0) {
				int arrayLength = callNativeArray.length();
				for (int index = 0; index < arrayLength; index++) {
					try {
						// getJSONObject throws on a non-object entry; that entry is logged and
						// skipped.
						JSONObject object = callNativeArray.getJSONObject(index);
						if (object != null) {
							String schemeStr = object.optString("name");
							if (!TextUtils.isEmpty(schemeStr)) {
								if (schemeStr.equals(scheme)) {
									permission = object.optInt("permission");
								}
							}
						}
					} catch (Exception e) {
						Logger.e(e, "get exception here");
					}
				}
			}
			msg.setPermission(permission);
			msg.setUrl(getUrl());
			onRequestPrepared(msg);
		}
	}

	private void onRequestPrepared(RequestMessage msg) {
	}

	private void sendToJs(BridgeMessage message) {
		// The message JSON is embedded as the argument of a javascript: URL that calls
		// WebViewJavascriptBridge._handleMessageFromNative.
		String command = String.format("javascript:WebViewJavascriptBridge._handleMessageFromNative(%s);", message.toJson());
		// The command is loaded only when called on the main thread; from any other thread the
		// method returns without loading anything.
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			BridgeJsUtils.loadJavascriptUrl(this, command);
		}
	}

	private void createAndEnqueue(String handlerName, Object data, ResponseCallback callback) {
		BridgeMessage bridgeMessage = new BridgeMessage();
		// Null data and an empty handler name leave those fields unset on the message.
		if (data != null) {
			bridgeMessage.setData(data);
		}
		if (callback != null) {
			// The id is JAVA_CB_ followed by the incremented counter and the thread's CPU time in
			// milliseconds. For example, the first callback with a thread time of 42 gets
			// JAVA_CB_1_42. The same id is stored in pendingCallbacks and sent with the message,
			// so a reply carrying it as responseId finds the callback in fetchQueue.
			@SuppressLint("DefaultLocale") String callbackStr = String.format("JAVA_CB_%s", ++callbackId + "_" + SystemClock.currentThreadTimeMillis());
			if (pendingCallbacks != null) {
				pendingCallbacks.put(callbackStr, callback);
			}
			bridgeMessage.setCallbackId(callbackStr);
		}
		if (!TextUtils.isEmpty(handlerName)) {
			bridgeMessage.setHandlerName(handlerName);
		}
		enqueueMessage(bridgeMessage);
	}

	private void handleResponse(String url) {
		// The lookup key is the function part of the return URL. loadJavascript stores its
		// callbacks under the name parseFunctionName gives, so the two BridgeJsUtils helpers must
		// agree on the name.
		String func = BridgeJsUtils.getFunctionFromReturnUrl(url);
		if (pendingCallbacks == null || pendingCallbacks.size() == 0) {
			return;
		}
		ResponseCallback callback = pendingCallbacks.get(func);
		String data = BridgeJsUtils.getDataFromReturnUrl(url);
		if (callback != null) {
			Object object = null;
			try {
				// The data is parsed with JSONTokener.nextValue, so the callback may receive a
				// JSONObject, JSONArray, String, Number, Boolean or JSONObject.NULL. Empty data or
				// a parse error gives null, and the callback is still invoked.
				if (!TextUtils.isEmpty(data)) {
					JSONTokener jsonTokener = new JSONTokener(data);
					object = jsonTokener.nextValue();
				}
			} catch (Exception e) {
				Logger.e(e, "get exception here");
			}
			callback.onResponse(object);
			if (pendingCallbacks != null && pendingCallbacks.size() > 0) {
				// The entry is removed only after the callback returns; an unknown key leaves the
				// map unchanged.
				pendingCallbacks.remove(func);
			}
		}
	}

	@SuppressLint("NewApi")
	private void initSettings(Context context) {
		// Config handlers are registered before any caller can register its own.
		registerConfiguredHandlers();
		this.setVerticalScrollBarEnabled(false);
		this.setHorizontalScrollBarEnabled(false);
		// Remote WebView debugging follows the app's debuggable flag. The setting is static, so it
		// applies to every WebView in the process.
		WebView.setWebContentsDebuggingEnabled((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		WebSettings webSetting = getSettings();
		// All settings share one try block. An exception from any of them skips the settings after
		// it, and construction continues with the clients below.
		try {
			webSetting.setAllowFileAccess(false);
			webSetting.setSupportZoom(false);
			webSetting.setBuiltInZoomControls(false);
			webSetting.setUseWideViewPort(true);
			webSetting.setDomStorageEnabled(true);
			webSetting.setLoadWithOverviewMode(true);
			webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
			webSetting.setPluginState(WebSettings.PluginState.ON);
			webSetting.setDatabaseEnabled(true);
			webSetting.setGeolocationDatabasePath(context.getApplicationContext()
					.getDir("database", Context.MODE_PRIVATE).getPath());
			webSetting.setGeolocationEnabled(true);
			webSetting.setJavaScriptEnabled(true);
			webSetting.setMediaPlaybackRequiresUserGesture(false);
			webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager manager = CookieManager.getInstance();
			manager.setAcceptThirdPartyCookies(this, true);
		} catch (Exception e) {
			Logger.e(e, "get exception here");
		}

		webViewClient = new BridgeWebViewClient();
		this.setWebViewClient(webViewClient);
		if (context instanceof Activity) {
			contentView = ((Activity) context).getWindow().findViewById(android.R.id.content);
			customViewContainer = new FrameLayout(context);
			customViewContainer.setBackgroundColor(Color.BLACK);
		}
		// Each callback forwards to chromeClientListener when one is set. The field is read at
		// call time, so setWebChromeClientListener may be called after construction.
		chromeClient = new ChromeClientListener() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (chromeClientListener != null) {
					chromeClientListener.onProgressChanged(view, newProgress);
				}
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				if (chromeClientListener != null) {
					chromeClientListener.onReceivedTitle(view, title);
				}
			}

			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
				if (chromeClientListener != null) {
					return chromeClientListener.onShowFileChooser(webView, filePathCallback, fileChooserParams);
				}
				// Without a listener, the base WebChromeClient handles the file chooser request.
				return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
			}

			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				// To enter fullscreen, the WebView is hidden and the page's custom view is placed
				// at full size in the black container added to the Activity's content view.
				// removeAllViews drops any view left from an earlier show.
				BridgeJsUtils.updateWindowMode(getContext(), false);
				BridgeWebView.this.setVisibility(View.GONE);
				if (contentView != null && customViewContainer != null) {
					customViewContainer.removeAllViews();
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					customViewContainer.addView(view, params);
					FrameLayout.LayoutParams parent = new FrameLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					contentView.addView(customViewContainer, parent);
				}
				super.onShowCustomView(view, callback);
			}

			@Override
			public void onHideCustomView() {
				// Reverses onShowCustomView: the WebView becomes visible again and the container
				// is taken out of the content view.
				BridgeJsUtils.updateWindowMode(getContext(), true);
				BridgeWebView.this.setVisibility(View.VISIBLE);
				if (contentView != null) {
					contentView.removeView(customViewContainer);
				}
				super.onHideCustomView();
			}
		};
		this.setWebChromeClient(chromeClient);
	}

	public void loadPage(String url) {
		loadUrl(url);
	}

	public void registerHandler(String handlerName, MessageHandler handler) {
		// A null handler is ignored, and a second registration under the same name replaces the
		// first.
		if (handler != null) {
			messageHandlers.put(handlerName, handler);
		}
	}

	@Override
	public void destroy() {
		super.destroy();
		// After destroy, getMessageHandlers returns null while pendingCallbacks stays an empty
		// map.
		if (messageHandlers != null) {
			messageHandlers.clear();
			messageHandlers = null;
		}
		if (pendingCallbacks != null) {
			pendingCallbacks.clear();
		}
		pageListener = null;
	}

	public Map<String, MessageHandler> getMessageHandlers() {
		return messageHandlers;
	}

	public WebChromeClient getWebViewChromeClient() {
		return chromeClient;
	}

	public String getCurrentUrl() {
		return currentUrl;
	}

	public void sendMessage(String handlerName, Object data, ResponseCallback callback) {
		// The callback, if any, runs when fetchQueue receives a page message whose responseId
		// matches its generated id.
		createAndEnqueue(handlerName, data, callback);
	}

	public void setDefaultHandler(MessageHandler handler) {
		this.defaultHandler = handler;
	}

	@Override
	public void setDownloadListener(DownloadListener listener) {
		super.setDownloadListener(listener);
	}

	public void setEnableAssetCache(Boolean enableAssetCache) {
		assetCacheEnabled = enableAssetCache;
	}

	public void setWebChromeClientListener(ChromeClientListener chromeClientListener) {
		this.chromeClientListener = chromeClientListener;
	}

	public void setWebViewClientListener(PageListener pageListener) {
		this.pageListener = pageListener;
	}

	public void setWebViewErrorListener(ErrorListener errorListener) {
		this.errorListener = errorListener;
	}

	public interface PageListener {

		void onPageFinished(WebView view, String url);

		/**
		 * 网页开始加载
		 */
		void onPageStarted(WebView view, String url, Bitmap favicon);

		LoadingWebStatus shouldOverrideUrl(WebView view, String url);

		/**
		 * 网页加载错误
		 */
		void onReceivedError(WebView view, int errorCode, String description, String failingUrl);
	}

	/**
	 * In shouldOverrideUrlLoading, STATUS_FALSE returns false, STATUS_TRUE returns true, and
	 * STATUS_UNKNOW defers to the base WebViewClient.
	 */
	public enum LoadingWebStatus {
		/**
		 * 不加载
		 */
		STATUS_FALSE,
		/**
		 * 加载
		 */
		STATUS_TRUE,
		/**
		 * 未知
		 */
		STATUS_UNKNOW,

	}

	/**
	 * Receives failing URLs from both onReceivedError overloads.
	 */
	public interface ErrorListener {

		void onError(String errorUrl);
	}

	public void fetchQueue() {
		// Runs only on the main thread. The queue callback is stored through loadJavascript, so it
		// runs when a return URL carrying its function name reaches handleResponse.
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			this.loadJavascript("javascript:WebViewJavascriptBridge._fetchQueue();", new ResponseCallback() {
				@Override
				public void onResponse(Object data) {
					List<BridgeMessage> gatherList;
					try {
						// A parse failure is logged and drops the whole batch; a null or empty
						// list does nothing.
						gatherList = BridgeMessage.parseList(data);
					} catch (Exception e) {
						Logger.e(e, "get exception here");
						return;
					}
					if (gatherList == null || gatherList.size() == 0) {
						return;
					}
					for (int index = 0; index < gatherList.size(); index++) {
						BridgeMessage message = gatherList.get(index);
						// A message with a responseId answers an earlier sendMessage. Its stored
						// callback, if present, receives the response data and is then removed.
						final String responseId = message.getResponseId();
						if (!TextUtils.isEmpty(responseId)) {
							ResponseCallback function = null;
							if (pendingCallbacks != null) {
								function = pendingCallbacks.get(responseId);
							}
							Object responseData = message.getResponseData();
							if (function != null) {
								function.onResponse(responseData);
							}
							if (pendingCallbacks != null && pendingCallbacks.size() > 0) {
								pendingCallbacks.remove(responseId);
							}
						} else {
							// Otherwise the message is a page call. If it carries a callbackId,
							// the handler gets a callback that queues a reply with that id as its
							// responseId; without one, whatever the handler replies is discarded.
							final String jsCallbackId = message.getCallbackId();
							ResponseCallback responseFunction = null;
							if (!TextUtils.isEmpty(jsCallbackId)) {
								responseFunction = new ResponseCallback() {
									@Override
									public void onResponse(Object data) {
										BridgeMessage bridgeMessage = new BridgeMessage();
										bridgeMessage.setResponseId(jsCallbackId);
										bridgeMessage.setResponseData(data);
										// Replies go through enqueueMessage, so a reply made
										// before the first page finishes waits in startupMessages.
										enqueueMessage(bridgeMessage);
									}
								};
							} else {
								responseFunction = new ResponseCallback() {
									@Override
									public void onResponse(Object data) {

									}
								};
							}
							MessageHandler handler;
							// A named call uses the handler registered under that name and is
							// dropped if there is none; an unnamed call goes to defaultHandler.
							if (!TextUtils.isEmpty(message.getHandlerName())) {
								handler = messageHandlers.get(message.getHandlerName());
							} else {
								handler = defaultHandler;
							}
							if (handler != null) {
								handler.handle(message.getHandlerName(), message.getData(), responseFunction);
							}
						}
					}
				}
			});
		}
	}

	public void loadJavascript(String command, ResponseCallback callback) {
		// The callback is stored after the command is loaded, keyed by the name parseFunctionName
		// extracts. A later call with the same function name replaces the stored callback.
		this.loadUrl(command);
		if (pendingCallbacks != null) {
			pendingCallbacks.put(BridgeJsUtils.parseFunctionName(command), callback);
		}
	}

	public class BridgeWebViewClient extends WebViewClient {

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			// The asset cache gets the raw URL first; a null answer falls through to the default
			// path.
			if (assetCacheEnabled) {
				WebResourceResponse assetResponse = interceptAssetRequest(view, url);
				if (assetResponse != null) {
					return assetResponse;
				}
			}
			try {
				// super receives the percent-decoded URL. A malformed escape or an unsupported
				// charset is logged, and the original URL is kept.
				url = java.net.URLDecoder.decode(url, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Logger.e(e, "get exception here");
			} catch (IllegalArgumentException e) {
				Logger.e(e, "get exception here");
			}
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		@SuppressWarnings("NullableProblems")
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
			super.onReceivedSslError(view, handler, error);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Logger.t("webview").d("onPageFinished, url: " + url);
			// The bridge script is injected before queued messages are flushed, since each flushed
			// command calls into WebViewJavascriptBridge.
			BridgeJsUtils.injectLocalJs(view, "WebViewJavascriptBridge.js");
			if (BridgeWebView.this.startupMessages != null) {
				Iterator<BridgeMessage> iterator = startupMessages.iterator();
				while (iterator.hasNext()) {
					BridgeMessage message = iterator.next();
					sendToJs(message);
				}
				// Nulling the buffer means only the first finished page flushes it; after that,
				// enqueueMessage sends directly.
				startupMessages = null;
			}
			if (pageListener != null) {
				pageListener.onPageFinished(view, url);
			}
			// urlChanged stays true once set, since nothing in this class clears it.
			if (null != url && !url.equals(lastUrl)) {
				urlChanged = true;
				lastUrl = url;
			}
			pageFinished = true;
			if (ready) {

			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
			Logger.t("webview").d("onLoadResource::" + url);
			// Matching uses contains, so any resource URL with .css or .js anywhere in it triggers
			// another injection of the bridge script. For example, both a.jsp and style.css?v=2
			// match.
			if (url.contains(".css") || url.contains(".js")) {
				BridgeJsUtils.injectLocalJs(view, "WebViewJavascriptBridge.js");
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			Logger.t("webview").d("onPageStarted, url: " + url);
			pageStarted = false;
			if (pageListener != null) {
				pageListener.onPageStarted(view, url, favicon);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Both listeners are told about the failure, but errorListener receives only the
			// failing URL.
			super.onReceivedError(view, errorCode, description, failingUrl);
			if (pageListener != null) {
				pageListener.onReceivedError(view, errorCode, description, failingUrl);
			}
			if (errorListener != null) {
				errorListener.onError(failingUrl);
			}
			Logger.t("webview").d("onReceivedError, failingUrl: " + failingUrl);
		}

		@Override
		@TargetApi(android.os.Build.VERSION_CODES.M)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// a main-frame error reaches the listener through super and the callback above
			super.onReceivedError(view, request, error);
			// Sub-frame failures, such as a failed image, are reported only to errorListener, with
			// the request URL or null.
			if (errorListener != null && request != null && !request.isForMainFrame()) {
				String failingUrl = null;
				if (request != null && request.getUrl() != null) {
					failingUrl = request.getUrl().toString();
				}

				Logger.t("webview").d("onReceivedError, failingUrl: " + failingUrl);
				errorListener.onError(failingUrl);
			}
		}

		@SuppressWarnings("NullableProblems")
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			return super.shouldInterceptRequest(view, request);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Logger.t("webview").d("shouldOverrideUrlLoading::" + url);
			// The status starts as STATUS_UNKNOW, which ends in the base WebViewClient decision
			// unless a branch below sets it.
			LoadingWebStatus status = LoadingWebStatus.STATUS_UNKNOW;
			String decodedUrl;
			try {
				decodedUrl = URLDecoder.decode(url, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Logger.e(e, "get exception here");
				decodedUrl = url;
			} catch (IllegalArgumentException e) {
				Logger.e(e, "get exception here");
				decodedUrl = url;
			}
			if (decodedUrl.startsWith("yy://return/")) {
				handleResponse(decodedUrl);
				status = LoadingWebStatus.STATUS_TRUE;
			} else if (decodedUrl.startsWith("yy://")) {
				fetchQueue();
				status = LoadingWebStatus.STATUS_TRUE;
			} else {
				if (pageListener != null) {
					status = pageListener.shouldOverrideUrl(view, url);
				}
			}
			RequestMessage parsedBridgeMsg = MessageParser.parse(url);
			if (parsedBridgeMsg != null) {
				dispatchPermissionRequest(parsedBridgeMsg);
				// Only the ext_open_intent scheme launches an intent, which is built from the full
				// URL.
				if ("ext_open_intent".equals(parsedBridgeMsg.getScheme())) {
					startIntentUrl(url);
				}
				status = LoadingWebStatus.STATUS_TRUE;
			} else if (!TextUtils.isEmpty(url)) {
				Uri uri = Uri.parse(url);
				if (uri != null) {
					String schema = uri.getScheme();
					String pathHost = uri.getAuthority();
					// Links with the xunyuapp scheme are consumed and never loaded. An
					// open_wxminiprogram authority only logs its username and path query values
					// and leaves the status as it was.
					if ("xunyuapp".equals(schema)) {
						status = LoadingWebStatus.STATUS_TRUE;
					}
					if ("open_wxminiprogram".equals(pathHost)) {
						String username = uri.getQueryParameter("username");
						String path = uri.getQueryParameter("path");
						Logger.t("BridgeWebView").d(url + ":getAuthority:" + pathHost + "||" + username + "||" + path);
					}
				}
			}

			if (LoadingWebStatus.STATUS_FALSE == status) {
				return false;
			} else if (LoadingWebStatus.STATUS_TRUE == status) {
				return true;
			} else {
				return super.shouldOverrideUrlLoading(view, url);
			}
		}

		private boolean startIntentUrl(String url) {
			try {
				// The URL is parsed as an intent: URI. BROWSABLE is added, the component and
				// selector are cleared, and NEW_TASK is set because the start goes through the
				// view's context, which need not be an Activity. Any exception, such as no
				// matching activity, yields false.
				Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setComponent(null);
				intent.setSelector(null);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(intent);
				return true;
			} catch (Exception e) {
			}
			return false;
		}
	}

	public WebResourceResponse interceptAssetRequest(WebView view, String url) {
		// The base version serves nothing, so requests load normally even with the asset cache on;
		// a subclass returns a response to serve a URL locally.
		return null;
	}
}
