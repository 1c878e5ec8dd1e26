/*
 * Wraps another SSLSocketFactory and hands every request on to it. Each createSocket overload
 * passes the delegate's socket through enableTls12 before returning it, and the cipher-suite
 * queries answer exactly as the delegate does. The wrapper keeps no state of its own besides the
 * delegate, so one instance can serve any number of connections.
 */
package com.an1.unpackdata;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps an SSLSocketFactory so that every socket it creates has TLS 1.2
 * enabled. Android before 7 supports TLS 1.2 but leaves it off by default.
 */
public class Tls12SocketFactory extends SSLSocketFactory {

    /**
     * Standard JSSE protocol name; setEnabledProtocols only accepts names the socket itself
     * supports.
     */
    private static final String TLS_1_2 = "TLSv1.2";

    /**
     * Makes every socket and answers the cipher-suite queries; this class only changes the
     * sockets' protocols.
     */
    private final SSLSocketFactory delegate;

    public Tls12SocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over the already connected socket s; autoClose decides whether closing the
        // result also closes s.
        return enableTls12(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls12(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls12(delegate.createSocket(address, port, localAddress, localPort));
    }

    /** Adds TLS 1.2 to the protocols the socket has enabled, keeping the others. */
    private Socket enableTls12(Socket socket) {
        // Sockets that are not SSLSockets come back untouched.
        if (socket instanceof SSLSocket) {
            SSLSocket ssl = (SSLSocket) socket;
            // LinkedHashSet keeps the enabled protocols in their order and drops the duplicate if
            // TLSv1.2 was already on, so the list never repeats a name.
            Set<String> protocols = new LinkedHashSet<>();
            for (String p : ssl.getEnabledProtocols()) protocols.add(p);
            protocols.add(TLS_1_2);
            // Must run before the handshake starts, since the enabled protocols are only read when
            // it begins.
            ssl.setEnabledProtocols(protocols.toArray(new String[0]));
        }
        return socket;
    }
}
