/*
 * Each build() call makes a new QuickCallFetcher, so instances are never shared between callers.
 */
package xmg.mobilebase.arch.config.base.logic;

import net.jalvovia.HttpExecutor;
import net.jalvovia.HttpExecutorBuilder;

public class QuickCallFetcherFactory implements HttpExecutorBuilder {

    @Override
    public HttpExecutor build() {
        return new QuickCallFetcher();
    }
}
