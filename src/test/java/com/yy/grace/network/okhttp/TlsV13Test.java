/*
 * Checks that enabling TLS 1.3 makes a request negotiate TLSv1.3 with Conscrypt as the first
 * security provider, and that after disabling it a new call runs with no Conscrypt provider
 * registered.
 */
package com.yy.grace.network.okhttp;

import com.yy.grace.Grace;
import com.yy.grace.NetCall;
import com.yy.grace.Request;

import java.security.Security;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;

import static com.yy.grace.network.okhttp.Calls.metrics;
import static com.yy.grace.network.okhttp.Calls.newCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * TLS 1.3 turned on before the shared client is first used, then turned off.
 */
public class TlsV13Test {

    @Test
    public void tlsV13OnThenOff() throws Exception {
        // Built at the shared client's first use, after Conscrypt went in, so TLS runs on Conscrypt.
        ClientProvider.setOnClientProvider(() -> Calls.trustingClient().build());
        Grace.setEnableTlsV1_3(true);
        NetCall<String> first = newCall();
        MockWebServer server = new MockWebServer();
        // False serves HTTPS directly instead of as a CONNECT tunnel proxy.
        server.useHttps(Calls.serverCertificates.sslSocketFactory(), false);
        // One queued response per call below; a third request would find none.
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        Request<String> request = new Request.Builder<String>().url(server.url("/").toString()).build();
        // Recording starts before the first call because the assertion below reads the first
        // metrics entry.
        Calls.recordLog();

        first.executeRequest(request).body();
        assertEquals("Conscrypt", Security.getProviders()[0].getName());
        // The metrics line doubles as the failure message, showing the negotiated version.
        assertTrue(metrics().get(0), metrics().get(0).contains("tlsVersion=TLSv1.3"));

        Grace.setEnableTlsV1_3(false);
        newCall().executeRequest(request).body();
        assertNull(Security.getProvider("Conscrypt"));
        server.shutdown();
    }
}
