/*
 * Runs WeChat login through the WeChat open SDK. The constructor builds an API handle from the
 * configured app id, authorize sends an auth request with the userinfo scope, and onActivityResult
 * hands the returned intent back to the SDK. Only a send-auth response is acted on, and its error
 * code picks which listener callback fires, so each response reaches the listener once at most.
 */
package com.jalvozo.xunyu.share.auth.platform;

import android.app.Activity;
import android.content.Intent;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.jalvozo.xunyu.share.ShareConfig;
import com.jalvozo.xunyu.share.ShareManager;
import com.jalvozo.xunyu.share.auth.AuthListener;
import com.jalvozo.xunyu.share.auth.AuthResult;
import com.jalvozo.xunyu.share.auth.info.AccessToken;


public class WechatAuth extends PlatformAuth {
    private IWXAPI api;
    /**
     * Listener from the constructor; every response goes here, not to the listener passed to
     * authorize.
     */
    private AuthListener listener;
    public WechatAuth(Activity authActivity, final AuthListener listener, boolean needUserInfo) {
        super(authActivity, listener, needUserInfo);
        this.listener = listener;
        ShareConfig config = new ShareConfig();
        // Defaults must be loaded before getWxAppId is read, because the API handle is built from
        // that id.
        config.loadDefaults();
        api = WXAPIFactory.createWXAPI(authActivity, config.getWxAppId());
    }
    @Override
    public void authorize(Activity authActivity, AuthListener listener, boolean needUserInfo) {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // State holds the send time in milliseconds as text.
        req.state = String.valueOf(System.currentTimeMillis());
        api.sendReq(req);
    }
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // The SDK parses the intent and calls back through this handler; incoming requests reach
        // the empty onReq and are ignored.
        api.handleIntent(data, new IWXAPIEventHandler() {
            @Override
            public void onReq(BaseReq baseReq) {
            }
            @Override
            public void onResp(BaseResp baseResp) {
                // Other response kinds, and any response whose type is not send-auth, are dropped
                // without telling the listener.
                if(!(baseResp instanceof SendAuth.Resp)){
                    return;
                }
                if(baseResp.getType() != ConstantsAPI.COMMAND_SENDAUTH){
                    return;
                }
                // OK yields onResult, user cancel yields onCancel, and denied, send-failed,
                // unsupported or any other code yields onError with a short message.
                switch (baseResp.errCode){
                    case BaseResp.ErrCode.ERR_OK:
                        // The auth code is the token handed on; the server exchanges it.
                        AccessToken token = new AccessToken();
                        token.setAccessToken(((SendAuth.Resp) baseResp).code);
                        listener.onResult(new AuthResult(ShareManager.PLATFORM_WECHAT, token));
                        break;
                    case BaseResp.ErrCode.ERR_AUTH_DENIED:
                        listener.onError(new Exception("Wx auth denied"));
                        break;
                    case BaseResp.ErrCode.ERR_SENT_FAILED:
                        listener.onError(new Exception("Wx sent failed"));
                        break;
                    case BaseResp.ErrCode.ERR_UNSUPPORT:
                        listener.onError(new Exception("Wx UnSupport"));
                        break;
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        listener.onCancel();
                        break;
                    default:
                        listener.onError(new Exception("Wx auth error"));
                        break;
                }
            }
        });
    }
}
