/*
 * Wraps a share listener and forwards each event when the wrapped listener is non-null. On an
 * error it also shows a toast if the message says the target app is not installed.
 */
package com.jalvozo.xunyu.share.share;

import android.text.TextUtils;

import com.jalvozo.xunyu.BaseApplication;
import com.jalvozo.xunyu.R;
import com.jalvozo.xunyu.share.ShareException;
import com.jalvozo.xunyu.share.ShareManager;
import com.jalvozo.xunyu.utils.SystemUtils;

public class ForwardingShareListener extends ShareListener {
    private ShareListener delegate;
    public ForwardingShareListener(ShareListener listener){
        delegate = listener;
    }
    @Override
    public void onSuccess() {
        if(delegate != null){
            delegate.onSuccess();
        }
    }
    @Override
    public void onError(Exception e) {
        if(delegate != null){
            delegate.onError(e);
        }
        // The toast needs a ShareException whose message matches the not-installed text exactly.
        // It comes after the delegate call, so the delegate still runs first. Platforms other than
        // the three named get no toast.
        if(e instanceof ShareException){
            ShareException shareException = (ShareException) e;
            if(TextUtils.equals(shareException.getMessage(), "The application is not install")){
                int platform = shareException.getPlatform();
                // 1 and 2 are WeChat targets, 3 is Weibo
                if(platform == ShareManager.PLATFORM_WECHAT || platform == ShareManager.PLATFORM_WX_MOMENT){
                    SystemUtils.showToast(BaseApplication.appContext, R.string.share_weixin_not_install);
                }else if(platform == ShareManager.PLATFORM_WEIBO){
                    SystemUtils.showToast(BaseApplication.appContext, R.string.share_weibo_not_install);
                }
            }
        }
    }
    @Override
    public void onCancel() {
        if(delegate != null){
            delegate.onCancel();
        }
    }

}
