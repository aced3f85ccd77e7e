/*
 * Creates sockets through the platform's default socket factory and sets the calling thread's
 * traffic-statistics tag to that thread's id, so socket traffic is counted under that tag. The
 * four connecting overloads go through tagged, which applies the tag only for the open call and
 * then restores the thread's previous tag.
 */
package xmg.mobilebase.http;

import android.net.TrafficStats;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;

public class TrafficSocketFactory extends SocketFactory {
    /**
     * Set once in the constructor; every socket is actually created by this factory.
     */
    SocketFactory delegate;

    public TrafficSocketFactory() {

        delegate = SocketFactory.getDefault();
    }

    @Override
    public Socket createSocket() throws IOException {
        Socket socket = delegate.createSocket();

        TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());

        return socket;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return tagged(() -> delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        return tagged(() -> delegate.createSocket(host, port, localAddress, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return tagged(() -> delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress host, int port, InetAddress localAddress, int localPort) throws IOException {
        return tagged(() -> delegate.createSocket(host, port, localAddress, localPort));
    }

    /** Opens with this thread's traffic tagged by its id, then gives the thread back its old tag. */
    private static Socket tagged(SocketOpener opener) throws IOException {
        // Saved first so that finally can restore it even when opening throws.
        int oldTag = TrafficStats.getThreadStatsTag();
        // The long thread id is narrowed to int, so thread 7 gets tag 7.
        TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
        try {
            return opener.open();
        } finally {
            TrafficStats.setThreadStatsTag(oldTag);
        }
    }

    /**
     * Lets each overload pass its delegate call as a lambda that may throw IOException, which
     * java.util.function.Supplier cannot do.
     */
    private interface SocketOpener {
        Socket open() throws IOException;
    }
}
