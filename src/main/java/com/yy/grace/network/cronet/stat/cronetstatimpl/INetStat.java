package com.yy.grace.network.cronet.stat.cronetstatimpl;

import com.yy.grace.metric.NetStatMetrics;

/**
 * Takes the one metric that each call reports.
 */
public interface INetStat {
    /**
     * type is passed through as given; NetworkStatImpl only prints it.
     */
    void stat(NetStatMetrics netStatMetrics, int type);
}
