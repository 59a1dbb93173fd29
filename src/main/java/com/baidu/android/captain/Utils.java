package com.baidu.android.captain;

import java.util.Map;

/**
 * Running counts per mission type; a missing count (after cleanup) is 0. Callers hold the
 * center's lock.
 */
class Utils {

    private static int count(Map<MissionType, Integer> running, MissionType type) {
        Integer count = running.get(type);
        return count == null ? 0 : count;
    }

    static void increment(Map<MissionType, Integer> running, MissionType type) {
        running.put(type, count(running, type) + 1);
    }

    /**
     * Never below 0: missions that took no slot (UI, or ran across a cleanup) also end here.
     */
    static void decrement(Map<MissionType, Integer> running, MissionType type) {
        running.put(type, Math.max(0, count(running, type) - 1));
    }

    /**
     * Counts the mission as running and returns true only while fewer than max are running.
     */
    static boolean compareAndIncrement(Map<MissionType, Integer> running, MissionType type,
            int max) {
        if (count(running, type) >= max) {
            return false;
        }
        increment(running, type);
        return true;
    }
}
