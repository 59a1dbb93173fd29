/*
 * Registers the app's Logger outputs: a console adapter whose output follows the enabled flag, and
 * a file adapter that always logs through a FileLogger writing into the directory from
 * LogFileManager. A third adapter sharing that same FileLogger is built and kept, with the console
 * adapter, in the appenders list.
 */
package com.jalvozo.xunyu.utils.logging;

import com.jalvozo.xunyu.BaseApplication;
import com.jalvozo.xunyu.utils.PreferenceUtils;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.LogAdapter;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;

import java.util.ArrayList;
import java.util.List;

public class LogManager {

  private static volatile LogManager instance;

  private List<LogAdapter> appenders;

  private LogManager() {
    appenders = new ArrayList<>(2);
  }

  /**
   * The volatile field makes the instance visible to other threads once assigned, so the lock is
   * taken only while it is still null.
   */
  public static LogManager getInstance() {
    if (instance == null) {
      synchronized (LogManager.class) {
        if (instance == null) {
          instance = new LogManager();
        }
      }
    }
    return instance;
  }

  /**
   * Each call builds a new FileLogger, which starts its own writer thread.
   */
  public void init(final Boolean enabled) {

    PrettyFormatStrategy configuration;
    final PrettyFormatStrategy.Builder builder = PrettyFormatStrategy.newBuilder();

    // 输出控制台
    builder.showThreadInfo(false);
    builder.methodCount(5);
    builder.tag("XunyuApp");
    configuration = builder.build();

    final AndroidLogAdapter consoleAppender = new AndroidLogAdapter(configuration) {
      @Override
      public boolean isLoggable(int logLevel, String tag) {
        return enabled;
      }
    };
    Logger.addLogAdapter(consoleAppender);

    // A null enabled throws NullPointerException when unboxed here. Only with logging enabled and
    // the debug_large_log preference set does retention rise from 10 to 200 files; at 1024 * 1024
    // * 10 = 10,485,760 bytes per file that is about 100 MiB or 2000 MiB in total.
    boolean isForce = enabled && PreferenceUtils.getPreference(BaseApplication.Companion.getAppContext(), "debug_large_log", false);
    int maxFilesCount = enabled && isForce ? 200 : 10;
    FileLogger fileLogger = new FileLogger(LogFileManager.getInstance().getLogDir(BaseApplication.Companion.getAppContext()), maxFilesCount, 1024 * 1024 * 10);
    // 输出文件
    FileFormatStrategy.Builder fileBuilder = FileFormatStrategy.newBuilder();
    fileBuilder.tag("XunyuApp");
    fileBuilder.logStrategy(fileLogger);
    FileFormatStrategy fileOutput = fileBuilder.build();

    Logger.addLogAdapter(new AndroidLogAdapter(fileOutput) {
      @Override
      public boolean isLoggable(int logLevel, String tag) {
        // File output ignores enabled, so lines still reach disk when console output is off.
        return true;
      }
    });

    // 格式化后写入文件的适配器，只保存在列表中，不注册
    final PrettyFormatStrategy.Builder builders = PrettyFormatStrategy.newBuilder();

    builders.showThreadInfo(false);
    builders.methodCount(5);
    builders.logStrategy(fileLogger);
    builders.tag("XunyuApp");
    configuration = builders.build();
    final AndroidLogAdapter logcatAppender = new AndroidLogAdapter(configuration) {
      @Override
      public boolean isLoggable(int logLevel, String tag) {
        return true;
      }
    };

    appenders.add(consoleAppender);
    appenders.add(logcatAppender);
  }

}
