package com.jalvozo.xunyu.utils.logging;

import com.jalvozo.xunyu.BaseApplication;
import com.jalvozo.xunyu.utils.PreferenceUtils;

import d.f.a.a;
import d.f.a.c_2;
import d.f.a.f;
import d.f.a.h;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide holder for log appenders; init() registers console and file output.
 */
public class LogManager {

  private static volatile LogManager instance;

  private List<c_2> appenders;

  private LogManager() {
    appenders = new ArrayList<>(2);
  }

  /**
   * Double-checked locking; the volatile field makes the built instance visible to other threads.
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
   * enabled must not be null, since it is unboxed below and in the console filter.
   */
  public void init(final Boolean enabled) {

    h configuration;
    final h.b builder = h.k();

    // 输出控制台
    builder.d(false);
    builder.c(5);
    builder.e("XunyuApp");
    configuration = builder.a();

    final a consoleAppender = new a(configuration) {
      @Override
      public boolean b(int logLevel, String tag) {
        // Only console output depends on enabled; the file appender below accepts every level and
        // tag.
        return enabled;
      }
    };
    f.a(consoleAppender);

    boolean isForce = enabled && PreferenceUtils.getPreference(BaseApplication.Companion.getContext(), "debug_large_log", false);
    // 200 files only when enabled and the "debug_large_log" preference are both set, else 10. At
    // 1024 * 1024 * 10 = 10,485,760 bytes per file, that caps logs near 2000 MiB or 100 MiB.
    int maxFilesCount = enabled && isForce ? 200 : 10;
    FileLogger fileLogger = new FileLogger(LogFileManager.getInstance().getLogDir(BaseApplication.Companion.getContext()), maxFilesCount, 1024 * 1024 * 10);
    // 输出文件
    FileFormatStrategy.Builder fileBuilder = FileFormatStrategy.newBuilder();
    fileBuilder.tag("XunyuApp");
    fileBuilder.logStrategy(fileLogger);
    FileFormatStrategy fileOutput = fileBuilder.build();

    f.a(new a(fileOutput) {
      @Override
      public boolean b(int logLevel, String tag) {
        return true;
      }
    });

    // 格式化后写入文件的适配器，只保存在列表中，不注册
    final h.b builders = h.k();

    builders.d(false);
    builders.c(5);
    builders.b(fileLogger);
    builders.e("XunyuApp");
    configuration = builders.a();
    final a logcatAppender = new a(configuration) {
      @Override
      public boolean b(int logLevel, String tag) {
        return true;
      }
    };

    appenders.add(consoleAppender);
    appenders.add(logcatAppender);
  }

}
