/*
 * Checks that sockets from Tls12SocketFactory have TLSv1.2 enabled when the factory it wraps
 * leaves it off. The check compares a plain socket from that factory with a wrapped one.
 */
package com.an1.unpackdata;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;

public class Tls12SocketFactoryTest {
    @Test
    public void socketsItCreatesHaveTls12Enabled() throws Exception {
        // A TLS 1.1 context leaves TLS 1.2 off, as Android before 7 does.
        SSLContext old = SSLContext.getInstance("TLSv1.1");
        // Null managers and random source make the context use the platform defaults.
        old.init(null, null, null);
        SSLSocketFactory factory = new Tls12SocketFactory(old.getSocketFactory());
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // A loopback listener on any free port with a backlog of 1 gives both sockets something to
        // connect to. No handshake runs, because the enabled protocols can be read without one.
        try (ServerSocket server = new ServerSocket(0, 1, loopback);
             Socket plain = old.getSocketFactory().createSocket(loopback, server.getLocalPort());
             Socket wrapped = factory.createSocket(loopback, server.getLocalPort())) {
            // Baseline: the plain socket lacks TLSv1.2, so the next assertion shows the wrapper
            // added it.
            assertFalse(Arrays.asList(((SSLSocket) plain).getEnabledProtocols()).contains("TLSv1.2"));
            assertTrue(Arrays.asList(((SSLSocket) wrapped).getEnabledProtocols()).contains("TLSv1.2"));
        }
    }
}
