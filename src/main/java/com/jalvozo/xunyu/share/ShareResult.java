/*
 * Serializable outcome of a share, holding one of the three TYPE codes and, for failures, an
 * optional error message.
 */
package com.jalvozo.xunyu.share;

import java.io.Serializable;

public class ShareResult implements Serializable {

    /**
     * 分享成功
     */
    public static final int TYPE_SUCCESS = 0;

    /**
     * 分享失败
     */
    public static final int TYPE_FAIL = 1;

    /**
     * 分享取消
     */
    public static final int TYPE_CANCEL = 2;

    int code;
    String errorMsg;

    /**
     * errorMsg stays null with this constructor; the failure path in ShareProviderImpl uses the
     * two-argument one.
     */
    public ShareResult(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public ShareResult(int code, String errorMsg) {
        this.code = code;
        this.errorMsg = errorMsg;
    }
}
