/*
 * Tests the shared OkHttp client over HTTPS, where the mock server negotiates HTTP/2. Once per
 * class a client trusting a fresh localhost certificate, with a counting interceptor, is handed to
 * ClientProvider; each test then starts the server on the matching certificates and empties
 * OkhttpStack's connection pool, so idle counts and per-connection sequence numbers start from
 * zero. The tests check which pre-connection inputs schedule nothing and that warming leaves one
 * reusable connection, that a connection whose read timed out is dropped while one whose call was
 * cancelled is kept, and that the handed-in client's interceptors run on every call.
 */
package com.yy.grace.network.okhttp;

import com.yy.grace.NetCall;
import com.yy.grace.NetworkConverter;
import com.yy.grace.Request;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.yy.grace.network.okhttp.Calls.LOG;
import static com.yy.grace.network.okhttp.Calls.enqueue;
import static com.yy.grace.network.okhttp.Calls.metrics;
import static com.yy.grace.network.okhttp.Calls.newCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * HTTPS jobs, with h2 negotiated, on a shared client whose base is a handed-in trusting client.
 */
public class HttpsPoolTest {
    static final AtomicInteger intercepted = new AtomicInteger();
    private final MockWebServer server = new MockWebServer();

    @BeforeClass
    public static void handInTrustingClient() {
        OkHttpClient trusting = Calls.trustingClient()
                .addInterceptor(chain -> {
                    intercepted.incrementAndGet();
                    return chain.proceed(chain.request());
                })
                .build();
        // Set before any test makes a call; handedInClientIsTheBase expects OkhttpStack's client
        // to carry this client's interceptor.
        ClientProvider.setOnClientProvider(() -> trusting);
    }

    @Before
    public void setUp() throws IOException {
        // The second argument is the tunnel-proxy flag; false serves TLS directly.
        server.useHttps(Calls.serverCertificates.sslSocketFactory(), false);
        server.start();
        Calls.recordLog();
        // Without evicting, an idle connection left by a previous test would change
        // idleConnectionCount and the sequence numbers asserted below.
        OkhttpStack.okHttpClient.connectionPool().evictAll();
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    private Request<String> get(int readTimeoutMs) {
        return new Request.Builder<String>().url(server.url("/").toString()).readTimeout(readTimeoutMs).build();
    }

    private static List<NetworkConverter.Factory.HostNetWorkMap> hosts(String host, NetworkConverter.Network network) {
        return Collections.singletonList(new NetworkConverter.Factory.HostNetWorkMap(host, Collections.singletonList(network)));
    }

    @Test
    public void preConnection() throws Exception {
        NetworkOkHttp network = NetworkOkHttp.network();
        List<Runnable> started = new ArrayList<>();
        // Each of these inputs is expected to schedule nothing: a null list, a null entry or host,
        // an empty host, and a network whose name differs from this one; started::add records any
        // task instead of running it.
        network.preConnectionStreams(1, null, started::add);
        network.preConnectionStreams(1, Arrays.asList(null, new NetworkConverter.Factory.HostNetWorkMap(null, null)), started::add);
        network.preConnectionStreams(1, hosts("", network), started::add);
        network.preConnectionStreams(1, hosts("localhost", () -> "cronet"), started::add);
        assertEquals(Collections.emptyList(), started);

        // The first response answers the warm-up HEAD, the second the later GET.
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse().setBody("warm"));
        // Runnable::run finishes the warm-up before the assertions below read the log and the
        // pool.
        network.preConnectionStreams(1, hosts("localhost:" + server.getPort(), network), Runnable::run);
        assertTrue(LOG.contains("PreConnection: PreConnection success!!!!"));
        // Exactly one idle connection: the warmed one, released to the pool after the HEAD
        // response was closed.
        assertEquals(1, OkhttpStack.okHttpClient.connectionPool().idleConnectionCount());
        assertEquals("HEAD", server.takeRequest().getMethod());

        LOG.clear();
        newCall().executeRequest(get(10_000)).body();
        // reuse=true shows the GET rode the warmed connection, and protocol=h2 shows HTTP/2 was
        // negotiated.
        assertTrue(metrics().get(0), metrics().get(0).contains("protocol=h2") && metrics().get(0).contains("reuse=true"));

        // This host string cannot be reached; the test only expects the failure branch to log.
        network.preConnectionStreams(1, hosts("https://localhost:1", network), Runnable::run);
        assertTrue(LOG.contains("PreConnection: PreConnection connectFailed!!!!"));
    }

    @Test
    public void timedOutConnectionIsRetiredButCancelledIsNot() throws Exception {
        // Five responses in order; the second and fourth hold their headers for 1 s, longer than
        // the 200 ms read timeout and long enough for the cancel to land while the call waits.
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse().setHeadersDelay(1, TimeUnit.SECONDS));
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse().setHeadersDelay(1, TimeUnit.SECONDS));
        server.enqueue(new MockResponse());

        newCall().executeRequest(get(10_000)).body();
        // A sequence number counts requests on one connection, so 0 marks the first request on a
        // new connection.
        assertEquals(0, server.takeRequest().getSequenceNumber());
        // The 200 ms read timeout expires before the 1 s header delay ends.
        assertThrows(SocketTimeoutException.class, () -> newCall().executeRequest(get(200)));
        assertEquals(1, server.takeRequest().getSequenceNumber());
        newCall().executeRequest(get(10_000)).body();
        // 0 again: the third request did not reuse the connection whose read timed out.
        assertEquals("a new connection after the timeout", 0, server.takeRequest().getSequenceNumber());

        NetCall<String> cancelled = newCall();
        CompletableFuture<?> result = enqueue(cancelled, get(10_000));
        // takeRequest returns only after the server received the request, so the cancel hits a
        // call in flight; 1 means it is the second request on this new connection.
        assertEquals(1, server.takeRequest().getSequenceNumber());
        cancelled.cancel();
        // Any exception within 5 s passes: either the future fails from the cancel or the wait
        // times out.
        assertThrows(Exception.class, () -> result.get(5, TimeUnit.SECONDS));
        newCall().executeRequest(get(10_000)).body();
        // 2 means the third request on the same connection: cancelling ended only that call's
        // stream, not the connection.
        assertEquals("the same connection after a cancel", 2, server.takeRequest().getSequenceNumber());
    }

    @Test
    public void handedInClientIsTheBase() throws Exception {
        // The count is compared with its value at the start because other tests in this class also
        // pass through the interceptor.
        int before = intercepted.get();
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        newCall().executeRequest(get(10_000)).body();
        newCall().executeRequest(get(10_000)).body();
        // Two calls raise the count by exactly two, one interceptor pass per call.
        assertEquals(before + 2, intercepted.get());
    }
}
