/*
 * Caps how many missions of each type may run at once, with the caps sized from the processor
 * count. Admission hands the compare-and-count step to Utils.compareAndIncrement along with the
 * type's cap.
 */
package com.baidu.android.captain;

import java.util.Map;

/**
 * <p>
 * 公平原则，按处理器数量限制各类型任务的并行数量
 */
class FairStrategy implements AccessStrategy {

    private int mMaxIoSize;

    private int mMaxCpuSize;

    private int mMaxBackgroundSize;

    FairStrategy() {
        // Example: 4 processors give IO 8, CPU 4 and background 3; a single processor gives IO 2,
        // CPU 1 and background 1.
        int processors = Math.max(1, Runtime.getRuntime().availableProcessors());
        mMaxIoSize = Math.max(2, processors * 2);
        mMaxCpuSize = processors;
        mMaxBackgroundSize = Math.max(1, mMaxCpuSize - 1);
        Log.d("processor quantity\uff1a", String.valueOf(mMaxCpuSize),
                " max parallel cpu intensive task quantity\uff1a",
                String.valueOf(mMaxCpuSize),
                " max parallel IO task quantity\uff1a",
                String.valueOf(mMaxIoSize),
                " max parallel background task quantity\uff1a",
                String.valueOf(mMaxBackgroundSize));
    }

    public boolean access(Mission item, Map<MissionType, Integer> current) {
        switch (item.getType()) {
            case IO:
                return Utils.compareAndIncrement(current, MissionType.IO,
                        mMaxIoSize);
            case CPU:
                return Utils.compareAndIncrement(current, MissionType.CPU,
                        mMaxCpuSize);
            case BACKGROUND:
                return Utils.compareAndIncrement(current, MissionType.BACKGROUND,
                        mMaxBackgroundSize);
            default:
                // UI and any other type are admitted without touching the running counts.
                return true;
        }
    }

    public int coreThreadSize() {
        // This is always the IO cap, because it is at least twice the CPU cap; with 4 processors
        // it is 8.
        return Math.max(mMaxIoSize, mMaxCpuSize);
    }
}
