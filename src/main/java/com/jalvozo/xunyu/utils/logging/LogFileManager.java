package com.jalvozo.xunyu.utils.logging;

import android.content.Context;

import java.io.File;

/**
 * Where FileLogger writes: app.log and its numbered backups in the app's files folder.
 */
public class LogFileManager {

    private static final LogFileManager instance = new LogFileManager();

    public static LogFileManager getInstance() {
        return instance;
    }

    public String getLogDir(Context context) {
        return new File(context.getFilesDir(), "logs").getAbsolutePath();
    }

    public String getLogFilePath(Context context) {
        return new File(getLogDir(context), "app.log").getAbsolutePath();
    }
}
