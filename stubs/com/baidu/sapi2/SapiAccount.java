// Stand-in for the account SDK's signed-in account: the data a session holds.
package com.baidu.sapi2;

public class SapiAccount {
    public String bduss;
    public String username;
    public String displayname;
    public String portrait;
}
