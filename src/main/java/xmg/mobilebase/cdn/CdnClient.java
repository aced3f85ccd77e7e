/*
 * Configures a CDN loader for one business type and creates a DataFetchTask per URL. A
 * CdnClientBuilder collects the context, executor builder, business type, debug flag and report
 * id, and its build() passes itself to the constructor. The constructor checks the business type
 * and registers a connectivity filter under it. The checkers and fallback resolver are static, so
 * every client shares the same instances. Each task gets its own executor from
 * requestBuilder.build().
 */
package xmg.mobilebase.cdn;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.cdn.BusinessSessionFactory;
import app.cdn.FetchSession;

import cdn2.AbControlManager;
import cdn2.ConnectivityCheckerRegistry;
import cdn2.NoOpConnectivityChecker;

import checker.BackupChecker;
import checker.Checker;
import checker.DefaultFallbackResolver;
import checker.DowngradeIpChecker;
import checker.FallbackResolver;
import checker.FreeFlowChecker;
import checker.PreheatChecker;

import net.jalvovia.CdnOptions;
import net.jalvovia.HttpExecutorBuilder;
import net.jalvovia.UrlFilter;

/**
 * 代表一个cdn加载器
 */
public class CdnClient {
    @NonNull
    private final HttpExecutorBuilder requestBuilder;
    @NonNull
    private final String businessType;
    /**
     * These are static, so every client hands out these same instances. DataFetchTask reads them
     * through the getters below when it picks the first URL to fetch.
     */
    private final static FallbackResolver fallbackResolver = new DefaultFallbackResolver();
    private final static Checker freeFlowChecker = new FreeFlowChecker();
    private final static Checker preheatChecker = new PreheatChecker();
    private final static Checker backupChecker = new BackupChecker();
    private final static Checker downgradeIpChecker = new DowngradeIpChecker();
    private final Context context;
    /**
     * DataFetchTask calls create on this once per task, passing the task's read timeout, to get
     * that task's own reporting session.
     */
    private final FetchSession.SessionFactory reporter;

    public CdnClient(CdnClientBuilder builder) {
        context = builder.context;
        businessType = builder.businessType;
        requestBuilder = builder.requestBuilder;
        // Built from the business type and the builder's report id. It is created before the
        // business type is checked.
        reporter = new BusinessSessionFactory(businessType, builder.reportId);
        // Sets a static flag, so it stays on for later clients built without debug; nothing in
        // this class clears it.
        if (builder.debug) {
            AbControlManager.allOpen = true;
        }

        // TextUtils.isEmpty is true for both null and an empty string. In either case construction
        // fails before a filter is registered in the shared registry.
        if(TextUtils.isEmpty(businessType)) {
            throw new IllegalArgumentException("businessType must not be null!");
        }

        // With no listener, a NoOpConnectivityChecker is registered, so the registry gets an entry
        // for this business type either way.
        UrlFilter filter = builder.listener;
        if(filter == null) {
            filter = new NoOpConnectivityChecker();
        }
        ConnectivityCheckerRegistry.getInstance().registerChecker(businessType, filter);
    }

    public Checker getBackupChecker() {
        return backupChecker;
    }

    public Checker getPreheatChecker() {
        return preheatChecker;
    }

    public Checker getFreeFlowChecker() {
        return freeFlowChecker;
    }


    @NonNull
    public String getBusinessType() {
        return businessType;
    }

    public FetchSession.SessionFactory getReporter() {
        return reporter;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The DataFetchTask constructor picks its starting URL by running the shared checkers
     * synchronously. That is why this is marked for a worker thread.
     */
    @WorkerThread
    public DataFetchTask createTask(@NonNull String url, @Nullable CdnOptions options){
        return new DataFetchTask(this, requestBuilder.build(), url, options);
    }

    public Checker getDowngradeIpChecker() {
        return downgradeIpChecker;
    }

    public FallbackResolver getFallbackResolver() {
        return fallbackResolver;
    }

    /**
     * A mutable holder whose fields the CdnClient constructor reads directly. Only businessType is
     * checked there, and reportId goes to BusinessSessionFactory.
     */
    public static final class CdnClientBuilder {
        Context context;
        @NonNull
        HttpExecutorBuilder requestBuilder;
        String businessType;
        boolean debug;
        UrlFilter listener;
        String reportId;

        public CdnClientBuilder() {
        }

        public CdnClient build() {
            return new CdnClient(this);
        }

        public CdnClientBuilder setBusinessType(String businessType) {
            this.businessType = businessType;
            return this;
        }

        public CdnClientBuilder setContext(@NonNull Context context) {
            this.context = context;
            return this;
        }

        public CdnClientBuilder setRequestBuilder(@NonNull HttpExecutorBuilder requestBuilder) {
            this.requestBuilder = requestBuilder;
            return this;
        }

        public CdnClientBuilder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public CdnClientBuilder setReportId(String reportId) {
            this.reportId = reportId;
            return this;
        }
    }

}
