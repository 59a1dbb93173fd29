// Stand-in for the account SDK's login result.
package com.baidu.sapi2.shell.result;

public class WebAuthResult {
    public int resultCode;
    public String resultMsg;
    public String accountType;
    public String loginType;
}
