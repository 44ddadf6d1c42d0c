package com.yy.grace.network.okhttp;

/**
 * Marker that OkHttpStat holds once response headers of its call arrived.
 */
public class OkHttpStatMetric {
}
