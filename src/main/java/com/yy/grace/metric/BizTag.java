/*
 * Concrete AbstractBizTag that adds a business type number and the isFile and failOver flags to
 * the log tag. All values are fixed at construction and are only read back through the getters and
 * toString.
 */
package com.yy.grace.metric;

public class BizTag extends AbstractBizTag {
    private final int businessType;
    private final boolean isFile;
    private final boolean failOver;

    public BizTag(String logTag, int businessType, boolean isFile, boolean failOver) {
        super(logTag);
        this.businessType = businessType;
        this.isFile = isFile;
        this.failOver = failOver;
    }

    public int getBusinessType() {
        return businessType;
    }

    public boolean isFile() {
        return isFile;
    }

    public boolean getFailOver() {
        return failOver;
    }

    @Override
    public String toString() {
        // This text is what appears after "bizTag=" in NetStatMetricsImpl.toString, and so in each
        // metric line.
        return "BizTag{logTag=" + logTag() + ", businessType=" + businessType + ", isFile=" + isFile
                + ", failOver=" + failOver + "}";
    }
}
