// Stand-in for the account SDK's login and account-centre pages. There are no pages: a login
// signs in the account handed to SapiAccountManager.setPendingAccount, and fails without one.
package com.baidu.sapi2;

import android.content.Context;
import android.util.Log;

import com.baidu.sapi2.dto.WebLoginDTO;
import com.baidu.sapi2.shell.listener.WebAuthListener;
import com.baidu.sapi2.shell.result.WebAuthResult;

public class PassportSDK {
    private static final PassportSDK INSTANCE = new PassportSDK();

    /**
     * The options of the last login started.
     */
    public WebLoginDTO loginDTO;

    public static PassportSDK getInstance() {
        return INSTANCE;
    }

    public void startLogin(Context context, WebAuthListener listener, WebLoginDTO dto) {
        loginDTO = dto;
        SapiAccountManager manager = SapiAccountManager.getInstance();
        WebAuthResult result = new WebAuthResult();
        result.loginType = dto.loginType;
        if (manager.pendingAccount == null) {
            result.resultCode = -1;
            result.resultMsg = "no account to sign in";
            listener.onFailure(result);
            return;
        }
        manager.session = manager.pendingAccount;
        manager.pendingAccount = null;
        result.resultMsg = "ok";
        listener.onSuccess(result);
    }

    public void loadAccountCenter(Context context) {
        Log.i("PassportSDK", "no account centre page in the stand-in");
    }
}
