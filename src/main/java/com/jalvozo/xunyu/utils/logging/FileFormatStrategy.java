package com.jalvozo.xunyu.utils.logging;

import com.orhanobut.logger.FormatStrategy;
import com.orhanobut.logger.LogStrategy;

/**
 * Hands each Logger line, unformatted, to its LogStrategy (FileLogger writes the time, process and
 * level). The tag is the strategy's own, joined with the line's tag when Logger.t gave one:
 * "XunyuApp-Push".
 */
public class FileFormatStrategy implements FormatStrategy {

    private final String tag;
    private final LogStrategy logStrategy;

    private FileFormatStrategy(Builder builder) {
        tag = builder.tag;
        logStrategy = builder.logStrategy;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public void log(int priority, String onceOnlyTag, String message) {
        boolean own = onceOnlyTag == null || onceOnlyTag.isEmpty() || onceOnlyTag.equals(tag);
        logStrategy.log(priority, own ? tag : tag + "-" + onceOnlyTag, message);
    }

    public static class Builder {
        private String tag = "XunyuApp";
        private LogStrategy logStrategy;

        public Builder tag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder logStrategy(LogStrategy logStrategy) {
            this.logStrategy = logStrategy;
            return this;
        }

        public FileFormatStrategy build() {
            return new FileFormatStrategy(this);
        }
    }
}
