// Stand-in for the account SDK's manager, a sign-in service: it holds the session in memory and
// records the callbacks the app registers. It signs nobody in by itself: PassportSDK.startLogin
// signs in only an account a run or test first hands to setPendingAccount.
package com.baidu.sapi2;

import com.baidu.sapi2.callback.GlobalCallback;
import com.baidu.sapi2.callback.TidConvertSidCallback;

public class SapiAccountManager {
    private static final SapiAccountManager INSTANCE = new SapiAccountManager();
    private static GlobalCallback globalCallback;
    private static CheckUrlIsAvailableListener checkUrlIsAvailableListener;
    private static TidConvertSidCallback tidConvertSidCallback;

    private SapiConfiguration configuration;
    SapiAccount session;
    SapiAccount pendingAccount;

    public static SapiAccountManager getInstance() {
        return INSTANCE;
    }

    public void init(SapiConfiguration configuration) {
        this.configuration = configuration;
    }

    public SapiConfiguration getConfignation() {
        return configuration;
    }

    public boolean isLogin() {
        return session != null;
    }

    public SapiAccount getSession() {
        return session;
    }

    /**
     * Ends the session and tells the global callback.
     */
    public void logout() {
        SapiAccount account = session;
        session = null;
        if (globalCallback != null) {
            globalCallback.onLogoutSuccess(account);
        }
    }

    public static void setGlobalCallback(GlobalCallback callback) {
        globalCallback = callback;
    }

    public static GlobalCallback getGlobalCallback() {
        return globalCallback;
    }

    public static void registerCheckUrlIsAvailableListener(CheckUrlIsAvailableListener listener) {
        checkUrlIsAvailableListener = listener;
    }

    public static CheckUrlIsAvailableListener getCheckUrlIsAvailableListener() {
        return checkUrlIsAvailableListener;
    }

    public static void setTidConvertSidCallback(TidConvertSidCallback callback) {
        tidConvertSidCallback = callback;
    }

    /**
     * Stand-in only: the account the next login signs in; without one the login fails.
     */
    public static void setPendingAccount(SapiAccount account) {
        INSTANCE.pendingAccount = account;
    }

    /**
     * Stand-in only: forgets the session and any pending account, as on a fresh install.
     */
    public static void reset() {
        INSTANCE.session = null;
        INSTANCE.pendingAccount = null;
    }

    public interface CheckUrlIsAvailableListener {
        boolean onCheckUrlIsAvailable(String url);

        void handleWebPageUrl(String url);
    }
}
