// Stand-in for the client-update SDK's ClientUpdateInfo: the "update" part of the update server's answer
// (see ClientUpdater), Serializable so it travels in an Intent.
package com.baidu.clientupdate.appinfo;

import java.io.Serializable;

public class ClientUpdateInfo implements Serializable {
    /** "1": an update is there. */
    public String mStatus;
    /** "1": the update is forced. */
    public String mIsForceUpdate;
    public String mVername;
    public String mChangelog;
    public String mSize;
    public String mDownloadUrl;
    /** The package the update is for; the asking app's own when the answer names none. */
    public String mPackageName;
}
