package com.yy.grace.metric;

/**
 * What a request is for, as the metrics and the event log see it.
 */
public abstract class AbstractBizTag {
    private final String logTag;

    /**
     * Event lines of a request tagged "MyFeature" start with "MyFeature: ".
     */
    protected AbstractBizTag(String logTag) {
        this.logTag = logTag;
    }

    /**
     * The tag under which the events of a request are logged.
     */
    public String logTag() {
        return logTag;
    }
}
