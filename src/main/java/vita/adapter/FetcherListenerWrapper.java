/*
 * Wraps an IFetcherListener, handing the three-argument fetch-end callback and the delegate to
 * ContainerPackageApiImpl.a.
 */
package vita.adapter;

import com.melvetor.bg.mbasic.containerpackage.ContainerPackageApiImpl;

import xmg.mobilebase.web_asset.core.IFetcherListener;

public final class FetcherListenerWrapper implements IFetcherListener {
  public final IFetcherListener delegate;

  public FetcherListenerWrapper(IFetcherListener delegate) {
    this.delegate = delegate;
  }

  @Override
  public void onFetchEnd(String compId, UpdateResult result, String msg) {
    ContainerPackageApiImpl.a(delegate, compId, result, msg);
  }

  @Override
  public void onFetchEnd(FetchEndInfo fetchEndInfo) {
    // This overload runs the interface's default method instead of calling delegate directly.
    IFetcherListener.super.onFetchEnd(fetchEndInfo);
  }
}
