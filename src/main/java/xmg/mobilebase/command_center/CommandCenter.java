package xmg.mobilebase.command_center;

import android.util.Pair;

import androidx.annotation.NonNull;

import java.lang.reflect.Constructor;

import log.Logger;
import xmg.mobilebase.arch.config.RemoteConfig;
import xmg.mobilebase.arch.foundation.function.Supplier;
import xmg.mobilebase.arch.foundation.util.Functions;

/**
 * Process-wide singleton that routes remote commands to listeners registered per command type.
 */
public class CommandCenter {
    public static int bizId = 0;
    private static Class<? extends RcProvider> providerClass = null;
    private static volatile RcProvider providerInstance = null;
    private static volatile CommandCenter instance = null;
    private static RcProvider rcProvider = null;
    private final RemoteCommandProcessor dispatcher;
    private final Supplier<Boolean> enabledSupplier;
    private Pair<Integer, RcProvider.CommandFilter> processorPair;

    /**
     * The provider is created only here, so setProviderClass must run before the first
     * getInstance. Any later call leaves rcProvider unchanged.
     */
    private CommandCenter() {
        rcProvider = createProvider();
        this.dispatcher = new RemoteCommandProcessor();
        // The enable switch defaults to true when the config key is unset.
        this.enabledSupplier = Functions.cache(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return RemoteConfig.getInstance().getBooleanFast("ab_command_center_0590", true);
            }
        });
    }

    /**
     * Double-checked locking. The field is volatile, so other threads never see a partly built
     * instance.
     */
    public static CommandCenter getInstance() {
        if (instance == null) {
            synchronized (CommandCenter.class) {
                if (instance == null) {
                    instance = new CommandCenter();
                }
            }
        }
        return instance;
    }

    /**
     * While no provider was created, every call returns a fresh NoopRcProvider, so callers always
     * get a non-null provider.
     */
    public static RcProvider getRcProvider() {
        RcProvider provider = rcProvider;
        if (provider == null) {
            Logger.d("CommandCenter", "rcProvider is null");
            provider = new NoopRcProvider();
        }
        return provider;
    }

    /**
     * Returns null when no class was set or when the no-arg constructor fails. setAccessible
     * allows a private constructor to be used.
     */
    private static RcProvider createProvider() {
        RcProvider provider = providerInstance;
        if (provider == null && providerClass != null) {
            try {
                Logger.i("CommandCenter", "implClz: " + providerClass.getName());
                Constructor<? extends RcProvider> declaredConstructor = providerClass.getDeclaredConstructor();
                declaredConstructor.setAccessible(true);
                return declaredConstructor.newInstance();
            } catch (Exception e) {
                Logger.e("CommandCenter", "RcProvider#newInstance fails: ", e);
                return provider;
            }
        }
        return provider;
    }

    /**
     * Returns false when disabled or when processing throws, so an error never reaches the
     * filter's caller.
     */
    private boolean processRemoteCommand(String command) {
        if (!this.enabledSupplier.get().booleanValue()) {
            Logger.i("CommandCenter", "CommandCenter is disabled during process Command:" + command);
            return false;
        }
        try {
            return this.dispatcher.processCommands(command);
        } catch (Throwable t) {
            Logger.e("CommandCenter", "processRemoteCommand error: " + t.getMessage(), t);
            return false;
        }
    }

    public static synchronized void setProviderClass(Class<? extends RcProvider> cls) {
        providerClass = cls;
    }

    public Pair<Integer, RcProvider.CommandFilter> getProcessorPair() {
        return this.processorPair;
    }

    public void registerCommand(@NonNull String commandType, @NonNull CommandListener commandListener) {
        this.dispatcher.addBizListener(commandType, commandListener);
    }

    /**
     * The filter reads the static bizId each time it runs, so a later setBizId also changes what
     * earlier filters accept.
     */
    public void setBizId(int id) {
        bizId = id;
        this.processorPair = Pair.create(id, new RcProvider.CommandFilter() {
            @Override
            public boolean accept(@NonNull String command, int commandBizId) {
                if (commandBizId == CommandCenter.bizId) {
                    return CommandCenter.this.processRemoteCommand(command);
                }
                return false;
            }
        });
    }
}
