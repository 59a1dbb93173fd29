// Stand-in for the crash-reporting SDK's listener of crashes and ANRs.
package com.baidu.crabsdk;

import java.util.Map;

public interface OnAnrCrashListener {
    void onCrashStarted(Thread thread, Throwable error);

    void onAnrStarted(Map<String, Object> anrContent);

    void onNativeCrashStarted(String crashLog);
}
