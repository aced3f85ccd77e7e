/*
 * Maps a host name to its addresses, throwing UnknownHostException when it cannot resolve it.
 */
package app.galtavel;

import androidx.annotation.NonNull;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

public interface HostResolver {
    @NonNull List<InetAddress> lookup(@NonNull String host) throws UnknownHostException;
}
