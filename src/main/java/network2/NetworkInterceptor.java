package network2;

import androidx.annotation.NonNull;

import com.liulishuo.okdownload.OkDownload;
import com.liulishuo.okdownload.core.connection.DownloadConnection;
import com.liulishuo.okdownload.core.download.DownloadChain;
import com.liulishuo.okdownload.core.interceptor.Interceptor;

import java.io.IOException;

public class NetworkInterceptor implements Interceptor.Connect {
    @NonNull
    @Override
    public DownloadConnection.Connected interceptConnect(DownloadChain chain) throws IOException {
        // The download strategy checks the network (Wi-Fi only tasks, then any network) before the
        // connection runs. The response is returned unchanged, and an IOException propagates.
        OkDownload.with().downloadStrategy().inspectNetworkOnWifi(chain.getTask());
        OkDownload.with().downloadStrategy().inspectNetworkAvailable();
        return chain.getConnectionOrCreate().execute();
    }

}
