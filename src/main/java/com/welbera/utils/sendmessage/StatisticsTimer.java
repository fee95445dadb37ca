/*
 * Measures elapsed milliseconds per tag: startTimer stores the current time under a suffix, and
 * stopTimer logs and returns the time since then under the tag prefix-suffix. Restarting a suffix
 * overwrites its start time, and stopping does not remove it, so a second stop measures from the
 * same start.
 */
package com.welbera.utils.sendmessage;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * 统计计时记录工具类
 */
public class StatisticsTimer {

    /** 标签前缀 */
    private String tagPrefix;
    /** 是否启用 */
    private boolean enable;

    /** 标签,起始时间 */
    Map<String, Long> map;

    /**
     * 构造器
     * @param tagPrefix 不指定可传null, 计时结束作对应输出时会首先加上这个前缀, 再加上自己的后缀
     * @param enable 是否启用
     */
    public StatisticsTimer(String tagPrefix, boolean enable) {
        this.tagPrefix = tagPrefix;
        this.enable = enable;

        // A disabled timer never creates the map, so each method returns before touching it.
        if (!enable) return;

        map = new HashMap<String, Long>();
    }


    /**
     * 开始计时
     * @param tagSuffix 标签名称，这里实际指定标签后缀
     */
    public void startTimer(String tagSuffix) {
        if (!enable) return;

        map.put(tagSuffix, System.currentTimeMillis());
    }

    /**
     * 结束计时
     * @param tagSuffix 标签名称，这里实际指定标签后缀
     */
    public Long stopTimer(String tagSuffix) {
        if (!enable) return null;

        Long startTime = map.get(tagSuffix);
        if (startTime != null) {
            long res = System.currentTimeMillis() - startTime;
            Log.d(tagPrefix + "-" + tagSuffix, String.valueOf(res));
            return res;
        } else {
            Log.d(tagPrefix + "-" + tagSuffix, String.valueOf("计时失败, 未开始计时"));
        }
        return null;
    }
}
