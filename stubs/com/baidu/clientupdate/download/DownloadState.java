// Stand-in for the client-update SDK's DownloadState: where a download of ClientUpdater stands.
package com.baidu.clientupdate.download;

public enum DownloadState {
    UNKNOWN, DOWNLOADING, PAUSE, CANCEL, FAILED, FINISH
}
