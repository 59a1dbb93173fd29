/*
 * Formats log lines on the calling thread and appends them to a rotating file on one background
 * thread. log() stamps each message with time, process and thread ids, process name and level
 * name, then posts the finished line to a handler bound to the HandlerThread started in the
 * constructor. For each message the handler asks getLogFile() for the current file, which rotates
 * app.log into numbered backups once it is over maxFileSize, and appends the line. Because every
 * write runs on that single thread, lines reach the file in the order they were posted.
 */
package com.jalvozo.xunyu.utils.logging;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.jalvozo.xunyu.BaseApplication;
import com.jalvozo.xunyu.utils.SystemUtils;

import com.orhanobut.logger.LogStrategy;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLogger implements LogStrategy {

  private static final String LINE_SEPARATOR = System.getProperty("line.separator");

  private Date lastDate;

  private DateFormat dateFormat;

  private Handler handler;

  private HandlerThread handlerThread;

  private String logDir;

  private int maxFiles;

  private int maxFileSize;

  /**
   * maxFiles counts app.log plus its numbered backups, so the highest backup suffix is maxFiles -
   * 1; maxFileSize is compared with File.length(), so it is in bytes.
   */
  public FileLogger(String logDir, int maxFiles, int maxFileSize) {
    this.logDir = logDir;
    this.maxFiles = maxFiles;
    this.maxFileSize = maxFileSize;
    requireNonNull(logDir);
    lastDate = new Date();
    dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    // The thread starts here, but its Handler is only created on the first call to log().
    handlerThread = new HandlerThread("file-logging-thread");
    handlerThread.start();
  }

  @Override public void log(int level, String tag, String msg) {
    // A null message throws here on the caller's thread, before anything is queued.
    requireNonNull(msg);
    ensureHandler();
    String line = formatLine(level, tag, msg);
    Message message = handler.obtainMessage();
    message.what = level;
    message.obj = line;
    message.sendToTarget();
  }

  // One Date and one SimpleDateFormat serve every thread, so one line is formatted at a time.
  private synchronized String formatLine(int level, String tag, String msg) {
    lastDate.setTime(System.currentTimeMillis());
    return dateFormat.format(lastDate) + " " + android.os.Process.myPid() + "-" + android.os.Process.myTid() + "/"
        + SystemUtils.getProcessName(BaseApplication.Companion.getAppContext()) + " "
        + levelName(level) + "/" + tag + ":" + msg + LINE_SEPARATOR;
  }

  /**
   * Any value other than the six android.util.Log priorities prints as UNKNOWN.
   */
  private String levelName(int level) {
    String levelName = "UNKNOWN";
    switch (level) {
      case Log.ASSERT: levelName = "ASSERT";break;
      case Log.ERROR: levelName = "ERROR";break;
      case Log.WARN: levelName = "WARN";break;
      case Log.INFO: levelName = "INFO";break;
      case Log.DEBUG: levelName = "DEBUG";break;
      case Log.VERBOSE: levelName = "VERBOSE";break;
      default:break;
    }
    return levelName;
  }

  private void ensureHandler() {
    if (handler == null) {
      // getLooper() waits until the started thread has prepared its looper, so the first log()
      // call may block briefly.
      handler = new WriteHandler(handlerThread.getLooper());
    }
  }

  private static <T> T requireNonNull(T obj) {
    if (obj == null)
      throw new NullPointerException();
    return obj;
  }

  // 超过大小时轮转：app.log -> app.log.1 -> app.log.2 ...，最旧的一个被删除
  private File getLogFile() {
    final File dir = new File(logDir);
    try {
      if (!dir.exists()) {
        dir.mkdirs();
      }
      File logFile = new File(dir.getAbsolutePath(), "app.log");
      // A file at or under the limit keeps growing, so rotation happens on the first write after
      // the size passes it and a file can exceed maxFileSize by one line; a missing app.log also
      // falls through and is created after the shifts.
      if (logFile.exists() && (logFile.length() <= maxFileSize)) {
        return logFile;
      }

      // Starting from the highest existing suffix lets the shift below move each backup up before
      // the one beneath it takes its name.
      int i = maxFiles - 1;
      while (i > 0) {
        if (new File(logFile.getAbsolutePath() + "." + i).exists()) {
          break;
        }
        i--;
      }

      // Example with maxFiles 10 and backups .1 to .3: .3 becomes .4, .2 becomes .3, .1 becomes
      // .2; if .9 exists it is deleted first so .8 can move up.
      while (i > 0) {
        File backup = new File(logFile.getAbsolutePath() + "." + i);
        if (backup.exists()) {
          if (i == maxFiles - 1) {
            backup.delete();
          } else {
            backup.renameTo(new File(logFile.getAbsolutePath() + "." + (i + 1)));
          }
        }
        i--;
      }

      if (logFile.exists()) {
        logFile.renameTo(new File(logFile.getAbsolutePath() + ".1"));
      }

      logFile = new File(dir.getAbsolutePath(), "app.log");
      if (!logFile.exists()) {
        logFile.createNewFile();
      }

      return logFile;
    } catch (Exception e) {
      // Any exception yields null, and handleMessage then drops that one line.
      return null;
    }
  }

  private class WriteHandler extends Handler {

    public WriteHandler(Looper looper) {
      super(looper);
    }

    private void write(FileWriter fileWriter, String content) throws IOException {
      requireNonNull(fileWriter);
      requireNonNull(content);
      fileWriter.append(content);
    }

    /**
     * A new FileWriter in append mode is opened and closed per message, so no handle is held
     * across a rotation; an IOException loses the line after a best-effort close.
     */
    @Override public void handleMessage(Message msg) {
      File logFile = getLogFile();
      if (logFile == null || !logFile.exists()) return;
      FileWriter fout = null;
      try {
        fout = new FileWriter(logFile, true);
        write(fout, (String) msg.obj);
        fout.flush();
        fout.close();
      } catch (IOException ignore) {
        if (fout != null) {
          try {
            fout.flush();
            fout.close();
          } catch (IOException e) {
          }
        }
      }
    }
  }
}
