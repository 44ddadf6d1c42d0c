package com.yy.grace.network.cronet.stat.cronetstatimpl;

import com.yy.grace.metric.NetStatMetrics;
import com.yy.grace.networkinterceptor.flowdispatcher.util.LogUtil;

/**
 * Writes each reported metric as one line to the log.
 */
public class NetworkStatImpl implements INetStat {
    private static final String TAG = "NetworkStat";

    @Override
    public void stat(NetStatMetrics netStatMetrics, int type) {
        // Nothing is written while LogUtil logging is off. Tests pick these lines out by the
        // "NetworkStat: " prefix.
        LogUtil.i(TAG, "type = " + type + " " + netStatMetrics);
    }
}
