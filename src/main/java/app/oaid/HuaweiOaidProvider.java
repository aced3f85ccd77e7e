/*
 * Fetches the device OAID on Huawei devices along one of two paths, chosen by a remote
 * flow-control switch. The first asks the HMS ads identifier client on a pool thread. The second
 * binds the HMS open-ids service and reads the id over its binder on a pool thread, then unbinds.
 * Both paths write the inherited oaid field, persist it with saveOaid and set supported. getOaid
 * only returns the field, so a caller who reads it before the asynchronous work finishes sees the
 * field's earlier value.
 */
package app.oaid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.huawei.hms.ads.identifier.AdvertisingIdClient;

import app.exp.ExpConfigManager;

import hms.OpenIdsService;

import log.Logger;

import oaid.BaseOaidProvider;

import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

public class HuaweiOaidProvider extends BaseOaidProvider {
  @Override
  public String getOaid() {
    return oaid;
  }

  @Override
  public void init(Context context) {
    // The switch is read on every init call. On the new path the ads client is queried inside a
    // CS-pool task, so the caller's thread never waits for the identifier.
    if (ExpConfigManager.getExpProvider().isFlowControl("ab_hw_oaid_new_method_5150", true)) {
      ThreadPool.getInstance()
          .runTask(
              ThreadBiz.CS,
              "hw_oaid",
              new Runnable() {
                @Override
                public void run() {
                  fetchOaidFromAds(context);
                }
              });
    } else {
      bindHmsService(context);
    }
  }

  private void bindHmsService(Context context) {
    // The intent is made explicit by setting the package, so the bind can only reach the service
    // in that one package.
    Intent intent = new Intent("com.uodis.opendevice.OPENIDS_SERVICE");
    intent.setPackage("com.huawei.hwid");
    try {
      // Binding failures such as a thrown SecurityException are only logged. In that case oaid is
      // left unset and supported is not changed.
      context.bindService(
          intent,
          new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName name, final IBinder service) {
              Logger.info("Identifier", "hms channel service connected");
              // The connection is captured here because inside the Runnable below, this would
              // refer to the Runnable rather than the ServiceConnection needed for unbinding.
              final ServiceConnection connection = this;
              ThreadPool.getInstance()
                  .runTask(
                      ThreadBiz.CS,
                      "hw_oaid",
                      new Runnable() {
                        @Override
                        public void run() {
                          readHmsOaid(service);
                          // The service is unbound right after one read, so the binding is held
                          // only long enough to fetch the id. onServiceDisconnected only logs.
                          context.unbindService(connection);
                        }
                      });
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
              Logger.info("Identifier", "hms channel service disconnected");
            }
          },
          Context.BIND_AUTO_CREATE);

    } catch (Exception t) {
      Logger.error("Identifier", t);
    }
  }

  private void readHmsOaid(IBinder service) {
    try {
      oaid = OpenIdsService.Stub.asInterface(service).getOaid();
      Logger.debug("Identifier", "oaid is: %s", oaid);
      saveOaid(oaid);
    } catch (Throwable t) {
      Logger.warn("Identifier", t.getMessage());
    }
    // supported is set even when the binder call threw. In that case oaid keeps its earlier value.
    supported = true;
  }

  private void fetchOaidFromAds(Context context) {
    try {
      oaid = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
      Logger.debug("Identifier", "oaid is: %s", oaid);
      saveOaid(oaid);
    } catch (Throwable t) {
      Logger.error("Identifier", t);
    }
    // As on the binder path, supported becomes true even if the ads client call failed.
    supported = true;
  }
}
