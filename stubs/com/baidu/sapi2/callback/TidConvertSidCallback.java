// Stand-in for the account SDK's tid-to-sid conversion callback.
package com.baidu.sapi2.callback;

public interface TidConvertSidCallback {
    String tidConvertSid(String[] tids);
}
