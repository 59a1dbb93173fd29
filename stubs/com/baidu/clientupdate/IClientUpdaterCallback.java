// Stand-in for the client-update SDK's check callback (see ClientUpdater): onFetched gets the update server's
// whole answer, then onCompleted the parts parsed from it; onError a refusing server, onException a failed check.
package com.baidu.clientupdate;

import com.baidu.clientupdate.appinfo.ClientUpdateInfo;
import com.baidu.clientupdate.appinfo.RuleInfo;

import org.json.JSONObject;

public interface IClientUpdaterCallback {
    void onCompleted(ClientUpdateInfo clientUpdateInfo, RuleInfo ruleInfo);

    void onError(JSONObject jsonObject);

    void onException(JSONObject jsonObject);

    void onFetched(JSONObject jsonObject);
}
