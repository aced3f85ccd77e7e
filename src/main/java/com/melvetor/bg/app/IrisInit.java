/*
 * Sets the Iris download strategy to a host delegate that resolves names through one HttpDns and
 * uses the application context, then registers IrisDownloadManager with IrisClient. setStrategy
 * runs first, so the strategy is in place before registration.
 */
package com.melvetor.bg.app;

import android.content.Context;

import androidx.annotation.Nullable;

import app.config6.AppContext;

import app.galtavel.DefaultHostDelegate;
import app.galtavel.HostResolver;

import xmg.mobilebase.nova.dns.HttpDns;
import xmg.mobilebase.iris.IrisDownloadManager;
import xmg.mobilebase.irisinterface.IrisClient;

public class IrisInit {
    public static void initIris() {
        IrisDownloadManager.setStrategy(new DefaultHostDelegate() {
            private final HttpDns httpDns = new HttpDns();

            @Override
            public HostResolver getResolver() {
                // The method reference adapts HttpDns.lookup to HostResolver, and every returned
                // resolver shares the same HttpDns.
                return httpDns::lookup;
            }

            @Override
            public @Nullable Context getContext() {
                return AppContext.getContext();
            }

        });

        IrisClient.getInstance().register(IrisDownloadManager.class);

    }
}
