/*
 * Tests the OkHttp backend over plain HTTP against a loopback MockWebServer, using the client
 * built from the default provider and reading results from Grace's log through Calls. They cover
 * how a request is translated and answered, both synchronously and asynchronously, and what
 * cancel, disconnect and a per-request read timeout do. Most tests also check that each call,
 * whether it succeeded, was redirected or failed, writes one metric line with the right code and
 * finish reason. Separate tests cover the NetCode values, ClientProvider's default and its
 * locking, Grace's resolver and LogUtil's switch. tearDown restores a resolver that returns null,
 * so a resolver set in one test does not reach another.
 */
package com.yy.grace.network.okhttp;

import com.yy.grace.AbstractResponse;
import com.yy.grace.Grace;
import com.yy.grace.NetCall;
import com.yy.grace.NetCode;
import com.yy.grace.Request;
import com.yy.grace.metric.BizTag;
import com.yy.grace.networkinterceptor.flowdispatcher.util.LogUtil;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static com.yy.grace.network.okhttp.Calls.LOG;
import static com.yy.grace.network.okhttp.Calls.enqueue;
import static com.yy.grace.network.okhttp.Calls.metrics;
import static com.yy.grace.network.okhttp.Calls.newCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Plain HTTP jobs, on the shared client built from the default client provider.
 */
public class OkhttpStackTest {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        Calls.recordLog();
    }

    @After
    public void tearDown() throws IOException {
        // The restored resolver returns null, which leaves lookups to the system resolver.
        Grace.setDns(hostname -> null);
        server.shutdown();
    }

    private Request<String> get(String path) {
        return new Request.Builder<String>().url(server.url(path).toString()).build();
    }

    /**
     * Starting and then stopping a server yields a loopback port with nothing listening, so a
     * connect to the returned url is refused with ConnectException.
     */
    private static String refusedUrl() throws IOException {
        MockWebServer closed = new MockWebServer();
        closed.start(InetAddress.getByName("127.0.0.1"), 0);
        String url = closed.url("/").toString();
        closed.shutdown();
        return url;
    }

    @Test
    public void synchronousRequest() throws Exception {
        server.enqueue(new MockResponse().setBody("pong").setHeader("X-Answer", "42"));
        // A POST with content type, body, a custom header and a BizTag, to check that each reaches
        // the server.
        Request<String> request = new Request.Builder<String>().url(server.url("/echo").toString())
                .method("POST", "text/plain", "ping".getBytes(StandardCharsets.UTF_8))
                .header("X-Ask", "question")
                .bizTag(new BizTag("Echo", 3, false, true))
                .build();

        AbstractResponse response = newCall().executeRequest(request);

        RecordedRequest recorded = server.takeRequest();
        assertEquals("POST", recorded.getMethod());
        assertEquals("ping", recorded.getBody().readUtf8());
        assertEquals("question", recorded.getHeader("X-Ask"));
        // startsWith, so a charset parameter after the media type would still match.
        assertTrue(recorded.getHeader("Content-Type").startsWith("text/plain"));
        assertEquals(200, response.code());
        assertEquals("42", response.header("X-Answer"));
        // body() comes last because reading it closes the response.
        assertEquals("pong", new String(response.body(), StandardCharsets.UTF_8));
    }

    @Test
    public void asynchronousRequest() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(201));
        // A non-200 success code such as 201 is passed through unchanged.
        assertEquals(201, enqueue(newCall(), get("/")).get(5, TimeUnit.SECONDS).code());

        ExecutionException failed = assertThrows(ExecutionException.class,
                () -> enqueue(newCall(), new Request.Builder<String>().url(refusedUrl()).build()).get(5, TimeUnit.SECONDS));
        assertTrue(failed.getCause() instanceof ConnectException);
    }

    @Test
    public void cancelAndDisconnect() throws Exception {
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        NetCall<String> inFlight = newCall();
        // disconnect before any request has run is expected not to throw, since there is no
        // response to close.
        inFlight.disconnect();
        CompletableFuture<AbstractResponse> result = enqueue(inFlight, get("/slow"));
        // NO_RESPONSE keeps the server silent; takeRequest returns once the request has arrived,
        // so the cancel hits a call in flight rather than one not yet sent.
        server.takeRequest();
        inFlight.cancel();
        ExecutionException cancelled = assertThrows(ExecutionException.class, () -> result.get(5, TimeUnit.SECONDS));
        assertTrue(cancelled.getCause() instanceof IOException);
        // finishedReason 2 is the cancelled case of NetStatMetrics.getFinishedReason.
        assertTrue(metrics().get(0), metrics().get(0).contains("finishedReason=2"));

        server.enqueue(new MockResponse().setBody("unread"));
        NetCall<String> call = newCall();
        AbstractResponse response = call.executeRequest(get("/"));
        // disconnect closes the last response, so reading its unread body afterwards throws
        // IllegalStateException.
        call.disconnect();
        assertThrows(IllegalStateException.class, response::body);
    }

    @Test
    public void readTimeoutOfTheRequest() throws Exception {
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        // A 200 ms read timeout against a server that never answers.
        Request<String> request = new Request.Builder<String>().url(server.url("/").toString()).readTimeout(200).build();
        long start = System.nanoTime();

        assertThrows(SocketTimeoutException.class, () -> newCall().executeRequest(request));

        // Finishing within 5 s shows the request's 200 ms applied rather than the 10 000 ms
        // default.
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(5));
        // The metric carries NetCode.TIMEOUT in place of an HTTP code and finishedReason 1, the
        // failed case, e.g. "code=-1001, finishedReason=1".
        assertTrue(metrics().get(0).contains("code=" + NetCode.TIMEOUT + ", finishedReason=1"));
    }

    @Test
    public void eachCallReportsOneMetric() throws Exception {
        server.enqueue(new MockResponse().setBody("hello"));
        // These two headers are expected to come back as serviceName=svc and methodName=doIt in
        // the metric line.
        newCall().executeRequest(new Request.Builder<String>().url(server.url("/api").toString())
                .header(OkHttpStat.X_YMICRO_API_SERVICE_NAME, "svc")
                .header(OkHttpStat.X_YMICRO_API_METHOD_NAME, "doIt")
                .build()).body();
        // Exactly one metric line for the call.
        assertEquals(1, metrics().size());
        String line = metrics().get(0);
        // receivedbytecount=5 is the length of "hello"; protocol is http/1.1 because this server
        // is plain HTTP.
        for (String expected : new String[]{"code=200", "finishedReason=0", "method=GET", "url=" + server.url("/api"),
                "remoteip=127.0.0.1", "protocol=http/1.1", "receivedbytecount=5", "serviceName=svc", "methodName=doIt"}) {
            assertTrue(line, line.contains(expected));
        }

        LOG.clear();
        // The 301 is followed to /moved: two exchanges, yet still one metric, which records
        // redirects=1 and so counts as a retry.
        server.enqueue(new MockResponse().setResponseCode(301).setHeader("Location", "/moved"));
        server.enqueue(new MockResponse().setBody("here"));
        newCall().executeRequest(get("/old")).body();
        assertEquals(1, metrics().size());
        assertTrue(metrics().get(0), metrics().get(0).contains("redirects=1"));

        // 307 is followed only for GET and HEAD: a POST ends on it, and that is reported.
        LOG.clear();
        server.enqueue(new MockResponse().setResponseCode(307).setHeader("Location", "/moved"));
        newCall().executeRequest(new Request.Builder<String>().url(server.url("/form").toString())
                .method("POST", "text/plain", new byte[]{1}).build()).body();
        assertTrue(metrics().get(0), metrics().get(0).contains("code=307, finishedReason=0, method=POST"));

        LOG.clear();
        // A refused connect throws ConnectException to the caller and still reports one metric,
        // carrying NetCode.CONNECT_REFUSED (-1003) with finishedReason 1.
        assertThrows(ConnectException.class, () -> newCall().executeRequest(new Request.Builder<String>().url(refusedUrl()).build()));
        assertEquals(1, metrics().size());
        assertTrue(metrics().get(0), metrics().get(0).contains("code=" + NetCode.CONNECT_REFUSED + ", finishedReason=1"));
    }

    @Test
    public void failuresHaveDistinctCodesOutsideHttp() {
        List<Integer> codes = Arrays.asList(
                NetCode.getErrorCodeByExc(new SocketTimeoutException()),
                NetCode.getErrorCodeByExc(new UnknownHostException()),
                NetCode.getErrorCodeByExc(new ConnectException()),
                NetCode.getErrorCodeByExc(new SSLHandshakeException("bad")),
                NetCode.getErrorCodeByExc(new IOException()));
        // Five exception kinds must map to five distinct codes.
        assertEquals(5, new HashSet<>(codes).size());
        for (int code : codes) {
            // Every code lies outside 100..599, so none can be mistaken for an HTTP status; e.g.
            // SSLHandshakeException, as an SSLException, maps to -1004.
            assertTrue(code < 100 || code > 599);
        }
    }

    @Test
    public void defaultProviderGivesANewClientEachCall() {
        // With the field cleared, the getter has to supply the default provider.
        ClientProvider.sOnClientProvider = null;
        // The default provider is expected to build a new client on each call, so the two are
        // different instances.
        assertNotSame(ClientProvider.getOnClientProvider().okhttpClient(), ClientProvider.getOnClientProvider().okhttpClient());
    }

    @Test
    public void providerSetWhileDefaultWaitsForLockIsKept() throws Exception {
        // A constructor reference, so this provider also gives a new client per call.
        ClientProvider.OnClientProvider custom = OkHttpClient::new;
        ClientProvider.sOnClientProvider = null;
        Thread reader = new Thread(ClientProvider::getOnClientProvider);
        // Holding ClientProvider's class lock is expected to block the reader inside
        // getOnClientProvider, and the custom provider is set while it waits.
        synchronized (ClientProvider.class) {
            reader.start();
            // Polls until the reader is BLOCKED on the lock, so the set happens during the wait
            // rather than before it starts.
            while (reader.getState() != Thread.State.BLOCKED) {
                Thread.sleep(1);
            }
            ClientProvider.setOnClientProvider(custom);
        }
        reader.join();
        // Once it gets the lock, the reader is expected to keep the provider set meanwhile instead
        // of replacing it with the default.
        assertSame(custom, ClientProvider.getOnClientProvider());
    }

    @Test
    public void gracesResolverComesFirst() throws Exception {
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        // The resolver answers only for the made-up name and returns null for every other host.
        Grace.setDns(hostname -> "made-up.example".equals(hostname)
                ? Collections.singletonList(InetAddress.getByName("127.0.0.1")) : null);

        // The made-up name resolves only through Grace's resolver, so this 200 shows that resolver
        // is consulted.
        assertEquals(200, newCall().executeRequest(new Request.Builder<String>()
                .url("http://made-up.example:" + server.getPort() + "/").build()).code());
        // The server's own host gets null from the resolver, and this 200 shows the fallback to
        // the system resolver.
        assertEquals(200, newCall().executeRequest(get("/")).code());
    }

    @Test
    public void logging() throws Exception {
        // With logging off, nothing reaches LOG, not even the metric line.
        LogUtil.setLogEnable(false);
        server.enqueue(new MockResponse());
        newCall().executeRequest(get("/")).body();
        assertEquals(Collections.emptyList(), LOG);

        LogUtil.setLogEnable(true);
        server.enqueue(new MockResponse());
        newCall().executeRequest(new Request.Builder<String>().url(server.url("/").toString())
                .bizTag(new BizTag("MyFeature", 1, false, false)).build()).body();
        // Call events are logged under the BizTag's logTag, so the recorded line starts with
        // "MyFeature: ".
        assertTrue(LOG.toString(), LOG.stream().anyMatch(line -> line.startsWith("MyFeature: okhttp callStart")));
    }
}
