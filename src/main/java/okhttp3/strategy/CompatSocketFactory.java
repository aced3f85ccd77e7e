/*
 * Wraps a SocketFactory, the platform default unless one is passed in, and delegates each
 * createSocket overload to it unchanged. After the delegate returns a socket, every overload sets
 * the calling thread's TrafficStats tag to that thread's id.
 */
package okhttp3.strategy;

import android.net.TrafficStats;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;

public class CompatSocketFactory extends SocketFactory {
    /**
     * Package-private and not final, so code in this package can swap the delegate after
     * construction.
     */
    SocketFactory factory;

    public CompatSocketFactory() {
        this.factory = SocketFactory.getDefault();
    }

    @Override // javax.net.SocketFactory
    public Socket createSocket() throws IOException {
        // If the delegate throws, the tag is not set; otherwise the tag stays on the thread after
        // this call returns, since TrafficStats tags are per thread.
        Socket socket = this.factory.createSocket();
        // The long thread id is cast to int, so ids beyond the int range are truncated to their
        // low 32 bits.
        TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
        return socket;
    }

    public CompatSocketFactory(SocketFactory socketFactory) {
        this.factory = socketFactory;
    }

    @Override // javax.net.SocketFactory
    public Socket createSocket(String host, int port) throws IOException {
        Socket socket = this.factory.createSocket(host, port);
        TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
        return socket;
    }

    @Override // javax.net.SocketFactory
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        Socket socket = this.factory.createSocket(host, port, localAddress, localPort);
        TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
        return socket;
    }

    @Override // javax.net.SocketFactory
    public Socket createSocket(InetAddress address, int port) throws IOException {
        Socket socket = this.factory.createSocket(address, port);
        TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
        return socket;
    }

    @Override // javax.net.SocketFactory
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        Socket socket = this.factory.createSocket(address, port, localAddress, localPort);
        TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
        return socket;
    }
}
