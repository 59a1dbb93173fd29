// Stand-in for the client-update SDK's RuleInfo: the "rule" part of the update server's answer (see ClientUpdater).
package com.baidu.clientupdate.appinfo;

public class RuleInfo {
    /** "1": download without asking. */
    public String mSilentDown;
    /** "1": only on Wi-Fi. */
    public String mNetwork;
}
