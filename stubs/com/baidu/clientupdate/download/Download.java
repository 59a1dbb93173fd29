// Stand-in for the client-update SDK's Download: one download of ClientUpdater, as its broadcasts carry it.
package com.baidu.clientupdate.download;

import java.io.Serializable;

public class Download implements Serializable {
    /** The package the downloaded file is for. */
    public final String mSourceKey;
    private final DownloadState mState;

    public Download(String sourceKey, DownloadState state) {
        mSourceKey = sourceKey;
        mState = state;
    }

    public DownloadState getState() {
        return mState;
    }
}
