// Stand-in for the account SDK's login web view: only the option name the app passes.
package com.baidu.sapi2;

public class SapiWebView {
    public static final String EXTRA_SUPPORT_OVERSEAS_PHONE_NUMBER = "support_overseas_phone_number";
}
