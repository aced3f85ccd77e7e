/*
 * An OkHttp Dns that can also resolve a hostname to its addresses together with a DnsDetail,
 * optionally for a given Call.
 */
package xmg.mobilebase.http;

import android.util.Pair;

import androidx.annotation.Nullable;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Dns;

public interface DetailedDns extends Dns {

    Pair<DnsDetail, List<InetAddress>> lookupWithDetail(String hostname, @Nullable Call call) throws UnknownHostException;

}
