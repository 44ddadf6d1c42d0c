/*
 * Collects timing and connection details for one OkHttp call from its event callbacks and reports
 * them once the call ends. One instance is made for each Call, and every callback first ignores
 * events that belong to any other Call. Event times are stored as milliseconds since this listener
 * was constructed, so a field still at 0 usually means that phase never ran. callEnd reports only
 * after response headers have set a status code and the final code is not a redirect. callFailed
 * always reports, also writes a summary log, and may stop a timed-out connection from taking new
 * streams.
 */
package com.yy.grace.network.okhttp;

import androidx.annotation.Nullable;

import com.yy.grace.NetCode;
import com.yy.grace.metric.AbstractBizTag;
import com.yy.grace.metric.BizTag;
import com.yy.grace.metric.NetStatMetrics;
import com.yy.grace.metric.NetStatMetricsImpl;
import com.yy.grace.network.cronet.stat.cronetstatimpl.INetStat;
import com.yy.grace.network.cronet.stat.cronetstatimpl.NetworkStatImpl;
import com.yy.grace.networkinterceptor.flowdispatcher.util.LogUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.ConnectionPool;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.TlsVersion;
import okhttp3.internal.connection.RealConnection;

public class OkHttpStat extends EventListener {
    private static final String TAG = "OkHttpStat";
    /**
     * Request headers read in connectionAcquired and passed on to the metrics as the service and
     * method names.
     */
    public static final String X_YMICRO_API_SERVICE_NAME = "X-Ymicro-Api-Service-Name";
    public static final String X_YMICRO_API_METHOD_NAME = "X-Ymicro-Api-Method-Name";
    protected INetStat mNetStat = new NetworkStatImpl();
    /**
     * Zero point for time(); every phase field below is an offset from it in milliseconds.
     */
    private long mCallStartMillis = System.currentTimeMillis();
    private long mDnsStart = 0;
    private long mDnsEnd = 0;
    private long mConnectStart = 0;
    private long mSecureConnectStart = 0;
    private long mSecureConnectEnd = 0;
    private long mConnectEnd = 0;
    private long mConnectionAcquired = 0;
    private long mRequestHeadersStart = 0;
    private long mRequestHeadersEnd = 0;
    private long mResponseHeadersStart = 0;
    private long mResponseHeadersEnd = 0;
    private long mResponseBodyStart = 0;
    private long mRequestEnd = 0;
    private long mTotalTime = 0;
    private String mRemoteIp;
    private String mSource;
    /**
     * Starts true and is cleared by any connect or TLS event, so it stays true only when OkHttp
     * handed out a pooled connection without connecting.
     */
    private boolean mReuse = true;
    /**
     * Stays -1 until known. It is first set from the Content-Length in the response headers, which
     * OkHttp also reports as -1 when absent, and then to the real byte count when the body ends.
     */
    private long mByteCount = -1;
    private String mContentEncoding;
    /**
     * Sentinel meaning no response headers yet; codeInit() compares against it.
     */
    private int mCode = -999;
    private int mRedirectsTimes = 0;
    private final Call mCall;
    private final String mUrl;
    /**
     * Used only as a flag: non-null once response headers or the body have ended, cleared when the
     * call ends or fails.
     */
    private OkHttpStatMetric mOkHttpStatMetric;
    private AbstractBizTag mAbstractBizTag;
    /**
     * When true, a socket timeout marks this call's connection so it takes no new streams.
     */
    private final boolean mCloseWhenTimeout;
    private String mSname = "";
    private String mYmicMethod = "";
    private String mTag;
    private String mTlsVersion = "";
    /**
     * Weak, so this listener does not keep a connection reachable; it is read back only in
     * handleCallFailed.
     */
    @Nullable
    private WeakReference<RealConnection> mRealConnectionRef;

    /**
     * The lookup uses Request.tag(BizTag.class), so only a tag stored under the BizTag key is
     * found.
     */
    public OkHttpStat(Call call, boolean closeWhenTimeout) {
        mCall = call;
        mUrl = call.request().url().toString();
        mCloseWhenTimeout = closeWhenTimeout;
        // With no tag of type BizTag, mTag stays null.
        mAbstractBizTag = call.request().tag(BizTag.class);
        LogUtil.d(TAG, "bizTag is " + mAbstractBizTag);
        if (mAbstractBizTag != null) {
            mTag = mAbstractBizTag.logTag();
        }
    }

    private void handlerStat(NetStatMetrics netStatMetrics) {
        mNetStat.stat(netStatMetrics, 1);
    }

    /**
     * Snapshot of the phase offsets and connection facts under the keys the metrics expect;
     * "protocol" comes from mSource and "receivedbytecount" from mByteCount.
     */
    private HashMap<String, Object> proParams() {
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("dnsstart", mDnsStart);
        hashMap.put("dnsend", mDnsEnd);
        hashMap.put("connstart", mConnectStart);
        hashMap.put("secureconnstart", mSecureConnectStart);
        hashMap.put("secureconnend", mSecureConnectEnd);
        hashMap.put("connend", mConnectEnd);
        hashMap.put("connacquired", mConnectionAcquired);
        hashMap.put("reqheaderstart", mRequestHeadersStart);
        hashMap.put("reqheaderend", mRequestHeadersEnd);
        hashMap.put("respheaderstart", mResponseHeadersStart);
        hashMap.put("respheaderend", mResponseHeadersEnd);
        hashMap.put("respbodystart", mResponseBodyStart);
        hashMap.put("reqend", mRequestEnd);
        hashMap.put("remoteip", mRemoteIp);
        hashMap.put("protocol", mSource);
        hashMap.put("reuse", mReuse);
        hashMap.put("redirects", mRedirectsTimes);
        hashMap.put("receivedbytecount", mByteCount);
        return hashMap;
    }

    private boolean codeInit() {
        return mCode != -999;
    }

    private void recordEventLog(String name, Call call) {
        // Builds the message only when logging is on, since this runs on every event.
        if (LogUtil.isLogEnable()) {
            LogUtil.d(mTag, "okhttp " + name + "  " + call.request().url().url().toString());
        }
    }

    /**
     * Example: constructed at 1000 ms with DNS starting at 1012 ms gives mDnsStart = 12.
     */
    private long time() {
        return System.currentTimeMillis() - mCallStartMillis;
    }

    @Override
    public void callStart(Call call) {
        // The same guard opens every callback, because this listener tracks exactly one Call.
        if (call != mCall) {
            return;
        }
        recordEventLog("callStart 0", call);
        super.callStart(call);
    }

    @Override
    public void dnsStart(Call call, String domainName) {
        if (call != mCall) {
            return;
        }
        mDnsStart = time();
        recordEventLog("mDnsStart " + mDnsStart, call);
        super.dnsStart(call, domainName);
    }

    @Override
    public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
        if (call != mCall) {
            return;
        }
        mDnsEnd = time();
        recordEventLog("mDnsEnd " + mDnsEnd, call);
        super.dnsEnd(call, domainName, inetAddressList);
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        if (call != mCall) {
            return;
        }
        mConnectStart = time();
        mReuse = false;
        // Records the address being dialed; connectEnd, connectFailed and connectionAcquired
        // overwrite it with later values.
        mRemoteIp = inetSocketAddress.getAddress().getHostAddress();

        recordEventLog("mConnectStart " + mConnectStart, call);
        super.connectStart(call, inetSocketAddress, proxy);
    }

    @Override
    public void secureConnectStart(Call call) {
        if (call != mCall) {
            return;
        }
        mSecureConnectStart = time();
        mReuse = false;
        recordEventLog("mSecureConnectStart " + mSecureConnectStart, call);
        super.secureConnectStart(call);
    }

    @Override
    public void secureConnectEnd(Call call, @Nullable Handshake handshake) {
        if (call != mCall) {
            return;
        }
        mSecureConnectEnd = time();
        mReuse = false;
        recordEventLog("mSecureConnectEnd " + mSecureConnectEnd, call);
        super.secureConnectEnd(call, handshake);
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, @Nullable Protocol protocol) {
        if (call != mCall) {
            return;
        }
        mConnectEnd = time();
        // Protocol may be null here, and then the earlier value of mSource is kept.
        if (protocol != null) {
            mSource = protocol.toString();
        }
        mReuse = false;
        mRemoteIp = inetSocketAddress.getAddress().getHostAddress();
        recordEventLog("mConnectEnd time = " + mConnectEnd, call);
        super.connectEnd(call, inetSocketAddress, proxy, protocol);
    }

    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, @Nullable Protocol protocol, IOException ioe) {
        if (call != mCall) {
            return;
        }
        if (protocol != null) {
            mSource = protocol.toString();
        }
        mRemoteIp = inetSocketAddress.getAddress().getHostAddress();
        recordEventLog("connectFailed " + time(), call);
        super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
    }

    @Override
    public void connectionAcquired(Call call, Connection connection) {
        if (call != mCall) {
            return;
        }
        mConnectionAcquired = time();
        // OkHttp fires this for new and pooled connections alike, so protocol and IP are filled in
        // even when no connect events ran.
        mSource = connection.protocol().toString();
        mRemoteIp = connection.route().socketAddress().getAddress().getHostAddress();
        Handshake handshake = connection.handshake();
        // Handshake is null for plain HTTP, which leaves mTlsVersion at its initial value.
        if (handshake != null) {
            TlsVersion tlsVersion = handshake.tlsVersion();
            recordEventLog("connectionAcquired tlsVersion " +  tlsVersion, call);
            mTlsVersion = tlsVersion.javaName();
        }
        recordEventLog("mConnectionAcquired " + mConnectionAcquired + "  ip = " + mRemoteIp + " mReuse = " + mReuse + " ", call);

        // header() returns null when the header is absent, so these can change from empty strings
        // to null.
        mSname = call.request().header(X_YMICRO_API_SERVICE_NAME);
        mYmicMethod = call.request().header(X_YMICRO_API_METHOD_NAME);
        // Only OkHttp's RealConnection can be flagged later, so any other Connection type leaves
        // the reference null.
        if (connection instanceof RealConnection) {
            mRealConnectionRef = new WeakReference<>((RealConnection) connection);
        }
        super.connectionAcquired(call, connection);
    }

    @Override
    public void connectionReleased(Call call, Connection connection) {
        if (call != mCall) {
            return;
        }
        mSource = connection.protocol().toString();
        mRemoteIp = connection.route().socketAddress().getAddress().getHostAddress();
        recordEventLog("connectionReleased " + time(), call);
        super.connectionReleased(call, connection);
    }

    @Override
    public void requestHeadersStart(Call call) {
        if (call != mCall) {
            return;
        }
        mRequestHeadersStart = time();
        recordEventLog("mRequestHeadersStart " + mRequestHeadersStart, call);
        super.requestHeadersStart(call);
    }

    @Override
    public void requestHeadersEnd(Call call, Request request) {
        if (call != mCall) {
            return;
        }
        mRequestHeadersEnd = time();
        recordEventLog("mRequestHeadersEnd " + mRequestHeadersEnd, call);
        super.requestHeadersEnd(call, request);
    }

    @Override
    public void requestBodyStart(Call call) {
        if (call != mCall) {
            return;
        }
        recordEventLog("requestBodyStart " + time(), call);
        super.requestBodyStart(call);
    }

    @Override
    public void requestBodyEnd(Call call, long byteCount) {
        if (call != mCall) {
            return;
        }
        recordEventLog("requestBodyEnd " + time(), call);
        super.requestBodyEnd(call, byteCount);
    }

    @Override
    public void responseHeadersStart(Call call) {
        if (call != mCall) {
            return;
        }
        mResponseHeadersStart = time();
        recordEventLog("mResponseHeadersStart " + time(), call);
        super.responseHeadersStart(call);
    }

    /**
     * 2xx check on the last recorded code; the -999 sentinel before any response makes it false.
     */
    public boolean isSuccessful() {
        return mCode >= 200 && mCode < 300;
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
        if (call != mCall) {
            return;
        }
        // The response is null-checked, so a null response still sets the end time and the
        // response marker.
        mResponseHeadersEnd = time();
        // This Content-Length is provisional; responseBodyEnd replaces it with the bytes actually
        // read.
        if (response != null && response.body() != null) {
            mByteCount = response.body().contentLength();
        }
        if (response != null) {
            mSource = response.protocol().toString();
            mCode = response.code();
            mContentEncoding = response.header("Content-Encoding");
            // Counts each redirect-coded response seen on this call; mCode is overwritten by every
            // response, so it ends as the code of the last one.
            if (isRedirects(call.request().method(), mCode)) {
                mRedirectsTimes = mRedirectsTimes + 1;
            }
        }
        // Marks that a response arrived, which callEnd needs before it reports.
        mOkHttpStatMetric = new OkHttpStatMetric();

        recordEventLog("mResponseHeadersEnd " + time() + " code = " + mCode + " mByteCount = " + mByteCount + " mContentEncoding = " + mContentEncoding, call);

        super.responseHeadersEnd(call, response);
    }

    @Override
    public void responseBodyStart(Call call) {
        if (call != mCall) {
            return;
        }
        mResponseBodyStart = time();
        recordEventLog("mResponseBodyStart time = " + mResponseBodyStart, call);
        super.responseBodyStart(call);
    }

    @Override
    public void responseBodyEnd(Call call, long byteCount) {
        if (call != mCall) {
            return;
        }
        // mRequestEnd is stored under "reqend" and marks the end of the response body, not the end
        // of the upload.
        mRequestEnd = time();
        // Total time is the offset at body end, measured from the construction of this listener to
        // the last byte.
        mTotalTime = mRequestEnd;
        mByteCount = byteCount;
        mOkHttpStatMetric = new OkHttpStatMetric();
        recordEventLog("responseBodyEnd " + time() + " mByteCount = " + mByteCount + "  call = " + call + " mCall = " + mCall, call);
        super.responseBodyEnd(call, byteCount);
    }

    @Override
    public void callEnd(Call call) {
        if (call != mCall) {
            return;
        }
        super.callEnd(call);
        recordEventLog("callEnd " + mRequestEnd, call);
        // A final redirect code means no report: a GET that ends on 301 is skipped, while a POST
        // that ends on 307 is reported.
        if (!isRedirects(call.request().method(), mCode)) {
            // Needs both the response marker and a real status code, so a call that ends without
            // response headers is not reported here.
            if (mOkHttpStatMetric != null && codeInit()) {
                // finished reason: 2 = cancel, 0 = finished
                NetStatMetrics netStatMetrics = new NetStatMetricsImpl(
                        proParams(),
                        mAbstractBizTag,
                        mCode,
                        call.isCanceled() ? 2 : 0,
                        null,
                        call.request().method(),
                        mUrl, mContentEncoding,
                        mSname,
                        mYmicMethod,
                        mTlsVersion
                );
                handlerStat(netStatMetrics);
            }
        }
        // Cleared so a repeated callEnd does not report again.
        mOkHttpStatMetric = null;
    }

    @Override
    public void callFailed(Call call, IOException ioe) {
        if (call != mCall) {
            return;
        }
        // Failure time is taken now, whichever phases did or did not complete.
        mTotalTime = time();
        // Maps the exception to a Grace error code, which is reported in place of an HTTP status.
        int errCode = NetCode.getErrorCodeByExc(ioe);
        // finished reason: 2 = cancel, 1 = failed
        NetStatMetrics netStatMetrics = new NetStatMetricsImpl(
                proParams(),
                mAbstractBizTag,
                errCode,
                call.isCanceled() ? 2 : 1,
                ioe,
                call.request().method(),
                mUrl,
                mContentEncoding,
                mSname,
                mYmicMethod,
                mTlsVersion
        );
        handlerStat(netStatMetrics);
        logStat(netStatMetrics, "okhttp");
        recordEventLog("callFailed "
                + mTotalTime
                + "   e = "
                + ioe
                + " isCancel = "
                + call.isCanceled()
                + " call = "
                + call
                + " mCall = "
                + mCall, call);
        // Cleared so a later callEnd for the same call finds no marker and does not report a
        // second time.
        mOkHttpStatMetric = null;
        handleCallFailed(call, ioe);
        super.callFailed(call, ioe);
    }

    /**
     * Treats 300, 301 and 303 as redirects for any method, and 307 or 308 only for GET or HEAD;
     * every other code returns false.
     */
    private boolean isRedirects(String method, int httpCode) {
        if (httpCode == 308 || httpCode == 307) {
            return "GET".equals(method) || "HEAD".equals(method);
        }
        return (httpCode == 300
                || httpCode == 301
                || httpCode == 303);
    }

    /**
     * Tag-derived fields fall back to -1 or false when the tag is missing or is not a BizTag;
     * finished reason 0 is logged as success, 2 as cancel and anything else as fail.
     */
    private void logStat(NetStatMetrics netStatMetrics, String netType) {
        BizTag bizTag = null;
        AbstractBizTag abstractBizTag = netStatMetrics.getBizTag();
        if (abstractBizTag instanceof BizTag) {
            bizTag = (BizTag) abstractBizTag;
        }
        int businessType = bizTag != null ? bizTag.getBusinessType() : -1;
        boolean isFile = bizTag != null && bizTag.isFile();
        boolean failover = bizTag != null && bizTag.getFailOver();
        LogUtil.i("Grace", ("\nnetType = " + netType +
                "\nbusinessType = " + businessType +
                "\nurl = " + netStatMetrics.getUrl() +
                "\ncode = " + netStatMetrics.getCode() +
                "\nrequestMethod = " + netStatMetrics.getMethod() +
                "\nbodyLength = " + netStatMetrics.getReceivedByteCount() +
                "\nsource = " + netStatMetrics.getProtocol() +
                "\nexpendTime = " + netStatMetrics.getTotalTimeMs() +
                "\nisRetry = " + netStatMetrics.isRetry() +
                "\nisFile = " + isFile +
                "\nremoteIp = " + netStatMetrics.getRemoteIp() +
                "\nreuse = " + netStatMetrics.getSocketReused() +
                "\nfailover = " + failover +
                "\ncdnname = " + "" +
                "\ntlsVersion = " + mTlsVersion +
                "\ncontentEncoding = " + netStatMetrics.getContentEncoding() +
                "\nfinishedReason = " + (netStatMetrics.getFinishedReason() == 0 ? "sucess"
                        : netStatMetrics.getFinishedReason() == 2 ? "cancel" : "fail")
                        + "\n" + (netStatMetrics.getException() != null ? "errMsg = " + netStatMetrics.getException().toString() : "")
        ));
    }

    /**
     * Does nothing for a cancelled call, when closeWhenTimeout is off, or when the connection was
     * never acquired or has already been collected.
     */
    private void handleCallFailed(Call call, IOException ex) {
        if (ex == null || !mCloseWhenTimeout || call.isCanceled()) {
            return;
        }
        LogUtil.d(TAG, "handleCallFailed: " + ex.getMessage());
        RealConnection conn = mRealConnectionRef == null ? null : mRealConnectionRef.get();
        if (conn == null) {
            return;
        }
        // Only socket timeouts mark the connection; noNewStreams keeps OkHttp from giving this
        // connection to later exchanges.
        if (ex instanceof SocketTimeoutException) {

            // When reflection finds the pool, the flag is set while holding the pool's monitor;
            // otherwise it is set with no lock.
            ConnectionPool pool = getConnectionPool(conn);
            if (pool == null) {
                conn.noNewStreams = true;
                LogUtil.e(TAG, "pool is null " + "sockettimeout connection onNewStreams set true");
            } else {
                synchronized (pool) {
                    conn.noNewStreams = true;
                    LogUtil.e(TAG, "sockettimeout connection onNewStreams set true");
                }
            }

        }
    }

    @Nullable
    private ConnectionPool getConnectionPool(RealConnection connection) {
        try {
            // Reads OkHttp's private connectionPool field by reflection; a missing field, an
            // access error or a failed cast is printed and yields null.
            Field field = connection.getClass().getDeclaredField("connectionPool");
            field.setAccessible(true);
            return (ConnectionPool) field.get(connection);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

}
