package network2;

import androidx.annotation.NonNull;

import core.DownloadRuntime;

import chain.DownloadChain;

import download.stream.Interceptor;

import http.HttpConnection;

import java.io.IOException;

public class NetworkInterceptor implements Interceptor {
    @NonNull
    @Override
    public HttpConnection.HttpResponse intercept(DownloadChain chain) throws IOException {
        // The monitor hears onPrepare and then onConnect before the connection runs. The response
        // is returned unchanged, and an IOException propagates.
        DownloadRuntime.getInstance().getConnectionMonitor().onPrepare(chain.getTask());
        DownloadRuntime.getInstance().getConnectionMonitor().onConnect();
        return chain.getConnection().execute();
    }

}
