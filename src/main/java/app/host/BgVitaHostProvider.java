/*
 * Supplies the Vita adapter with hosts: CDN URLs are rewritten through DomainManager, falling back
 * to the parent's replaceCndHost if that throws, and the provider host is the current API URL.
 */
package app.host;

import androidx.annotation.NonNull;

import com.melvetor.bg.helper.network.DomainUrlProvider;
import com.melvetor.bg.helper.network.DomainManager;
import com.melvetor.bg.mbasic.logger.Log;

import vita.adapter.VitaInterfaceImpl;

public class BgVitaHostProvider extends VitaInterfaceImpl {

    @Override
    public String replaceCndHost(String url) {
        try {
            return DomainManager.getInstance().replaceHost(url);
        } catch (Throwable throwable) {
            Log.errorWithThrowable("BgVitaInterfaceImpl", "replaceCndHost url=" + url, throwable);
            return super.replaceCndHost(url);
        }
    }

    @NonNull
    @Override
    public String providerHost() {
        return DomainUrlProvider.getInstance().getApiUrl();
    }


}
