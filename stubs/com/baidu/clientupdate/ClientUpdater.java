// Stand-in for the client-update SDK's ClientUpdater: a small working replacement.
// checkUpdate asks the update server whose address is the system property "clientupdate.url" (unset: no check,
// nothing changes) with the GET parameters osname, typeid, from, those of addParamValue, package and versionname.
// The server answers JSON:
//   {"update": {"status": "1", "is_force_update": "0", "version_name": "2.0.0", "changelog": "...", "size": "12 MB",
//               "download_url": "http://.../xunyu.apk", "package_name": "com.jalvozo.xunyu"},
//    "rule": {"silent_down": "1", "network": "1", "custom": {"showPosition": "main"}}}
// which goes whole to onFetched and parsed to onCompleted, on the main thread. startDownload fetches download_url
// into the given folder and broadcasts, to this package only, PROGRESS_CHANGE ("download", "progress" 0-100) and
// at the end STATUS_CHANGE ("download" in state FINISH or FAILED).
package com.baidu.clientupdate;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.clientupdate.appinfo.ClientUpdateInfo;
import com.baidu.clientupdate.appinfo.RuleInfo;
import com.baidu.clientupdate.download.Download;
import com.baidu.clientupdate.download.DownloadState;
import com.baidu.util.LogUtil;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

public class ClientUpdater {
    private static ClientUpdater sInstance;
    private final Context mContext;
    private final Map<String, String> mParams = new LinkedHashMap<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private ClientUpdater(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized ClientUpdater getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ClientUpdater(context);
        }
        return sInstance;
    }

    public void setOsName(String osName) {
        mParams.put("osname", osName);
    }

    public void setTypeId(String typeId) {
        mParams.put("typeid", typeId);
    }

    public void setFrom(String from) {
        mParams.put("from", from);
    }

    public void addParamValue(String key, String value) {
        mParams.put(key, value);
    }

    /** The authority to install the file through: this replacement only downloads, so it keeps none. */
    public void setFileProvider(String authority) {
    }

    public void checkUpdate(final IClientUpdaterCallback callback) {
        final String server = System.getProperty("clientupdate.url");
        if (TextUtils.isEmpty(server)) {
            log("no update server set: no check");
            // When the property is unset, the check returns here without starting a thread, so
            // none of the callback's four methods is ever called for this check.
            return;
        }
        new Thread(() -> {
            try {
                Uri.Builder uri = Uri.parse(server).buildUpon();
                for (Map.Entry<String, String> param : mParams.entrySet()) {
                    uri.appendQueryParameter(param.getKey(), param.getValue());
                }
                uri.appendQueryParameter("package", mContext.getPackageName()).appendQueryParameter("versionname",
                        mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
                HttpURLConnection connection = open(uri.toString());
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    log("update server answered " + code);
                    mMainHandler.post(() -> callback.onError(new JSONObject(Collections.singletonMap("code", code))));
                    return;
                }
                String body;
                try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
                    body = scanner.useDelimiter("\\A").next();
                }
                JSONObject answer = new JSONObject(body);
                ClientUpdateInfo info = parseInfo(answer.optJSONObject("update"));
                RuleInfo rule = parseRule(answer.optJSONObject("rule"));
                mMainHandler.post(() -> {
                    callback.onFetched(answer);
                    callback.onCompleted(info, rule);
                });
            } catch (Exception e) {
                log("update check failed: " + e);
                mMainHandler.post(() -> callback.onException(new JSONObject(Collections.singletonMap("message",
                        String.valueOf(e)))));
            }
        }).start();
    }

    private ClientUpdateInfo parseInfo(JSONObject update) {
        if (update == null) {
            return null;
        }
        ClientUpdateInfo info = new ClientUpdateInfo();
        info.mStatus = update.optString("status");
        info.mIsForceUpdate = update.optString("is_force_update");
        info.mVername = update.optString("version_name");
        info.mChangelog = update.optString("changelog");
        info.mSize = update.optString("size");
        info.mDownloadUrl = update.optString("download_url");
        info.mPackageName = update.optString("package_name", mContext.getPackageName());
        return info;
    }

    private static RuleInfo parseRule(JSONObject rule) {
        if (rule == null) {
            return null;
        }
        RuleInfo info = new RuleInfo();
        info.mSilentDown = rule.optString("silent_down");
        info.mNetwork = rule.optString("network");
        return info;
    }

    /** install: install the file once downloaded; not done by this replacement (the app passes false). */
    public void startDownload(final ClientUpdateInfo info, final String folder, boolean install) {
        new Thread(() -> {
            DownloadState state = DownloadState.FAILED;
            try {
                HttpURLConnection connection = open(info.mDownloadUrl);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                // The last segment of the url names the file, without any folder it may hold.
                File file = new File(folder, new File(String.valueOf(Uri.parse(info.mDownloadUrl)
                        .getLastPathSegment())).getName());
                file.getParentFile().mkdirs();
                long length = connection.getContentLength();
                long done = 0;
                int progress = -1;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        if (length > 0 && done * 100 / length != progress) {
                            progress = (int) (done * 100 / length);
                            send(new Intent("com.baidu.clientupdate.download.PROGRESS_CHANGE")
                                    .putExtra("progress", progress), info, DownloadState.DOWNLOADING);
                        }
                    }
                }
                log("downloaded " + file);
                state = DownloadState.FINISH;
            } catch (Exception e) {
                log("download failed: " + e);
            }
            send(new Intent("com.baidu.clientupdate.download.STATUS_CHANGE"), info, state);
        }).start();
    }

    private void send(Intent intent, ClientUpdateInfo info, DownloadState state) {
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("download", new Download(info.mPackageName, state));
        mContext.sendBroadcast(intent);
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        return connection;
    }

    private void log(String message) {
        LogUtil.getInstance(mContext).log(message);
    }
}
