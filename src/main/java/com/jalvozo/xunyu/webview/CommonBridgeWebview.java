/*
 * Serves selected page resources from local files instead of loading them. interceptAssetRequest
 * decodes the URL and looks it up in assetPaths, a map from decoded URL to file path; while the
 * map is null, nothing is served. A hit that is not an HTML page and points at a non-empty regular
 * file is answered with status 200, permissive CORS headers and a MIME type chosen by suffix.
 */
package com.jalvozo.xunyu.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommonBridgeWebview extends InterceptBridgeWebView {

	private ConcurrentHashMap<String, String> assetPaths = null;

	public CommonBridgeWebview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private String getMimeType(String url) {
		if (url.endsWith(".js")) {
			return "application/javascript";
		} else if (url.endsWith(".png") || url.endsWith(".gif")) {
			return "image/*";
		} else if (url.endsWith(".css")) {
			return "text/css";
		}
		return "*/*";
	}

	@Override
	public WebResourceResponse interceptAssetRequest(WebView view, String url) {
		// Any exception, including one from decoding or from opening the file, is logged and
		// yields null, so the request loads normally.
		try {
			String decodedUrl = URLDecoder.decode(url, "UTF-8");
			if (assetPaths == null) {
				return null;
			}
			// URLs containing .html are never served from the map, even when listed, so pages
			// themselves still load normally.
			if (assetPaths.containsKey(decodedUrl) && !decodedUrl.contains(".html")) {
				String mimeType = getMimeType(decodedUrl);
				Map<String, String> headers = new HashMap<>();
				headers.put("Access-Control-Allow-Origin", "*");
				headers.put("Access-Control-Allow-Headers", "Content-Type");

				File file = new File(assetPaths.get(decodedUrl));
				if (file.isFile() && file.length() > 0) {
					return new WebResourceResponse(mimeType, "UTF-8", 200, "ok", headers,
							new FileInputStream(file));
				}
			}
		} catch (Exception e) {
			Log.e("handleH5Bridge", "get exception here");
		}
		return null;
	}
}
