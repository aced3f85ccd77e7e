/*
 * Holds the process-wide entry point to app, device, environment, resource and logging tools.
 * Every init overload ends in the InitProvider variant, which builds the object graph once and
 * stores it in INSTANCE; later init calls return that same object and ignore their arguments.
 * AppTools, DeviceTools and Loggers are wrapped in Functions.cache suppliers and built when first
 * requested, while Environment and ResourceSupplier are built during init. instance() must follow
 * a completed init, otherwise it throws IllegalStateException.
 */
package xmg.mobilebase.arch.foundation;

import android.app.Application;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.gson.GsonBuilder;

import xmg.mobilebase.arch.foundation.function.Supplier;
import xmg.mobilebase.arch.foundation.internal.AppToolsImpl;
import xmg.mobilebase.arch.foundation.internal.DeviceToolsImpl;
import xmg.mobilebase.arch.foundation.internal.EnvironmentImpl;
import xmg.mobilebase.arch.foundation.internal.LoggersImpl;
import xmg.mobilebase.arch.foundation.internal.ResourceSupplierImpl;
import xmg.mobilebase.arch.foundation.util.Functions;
import xmg.mobilebase.arch.foundation.util.Objects;

public class Foundation {

  /**
   * Set by the first init and never reset; isInited() and instance() both read it.
   */
  private static Foundation INSTANCE = null;

  private final Application app;
  private final Supplier<AppTools> appTools;
  private final Supplier<DeviceTools> deviceTools;
  private final ResourceSupplier supplier;
  private final Environment environment;
  private final Supplier<Loggers> loggers;

  private Foundation(Application app, Supplier<AppTools> appTools, Supplier<DeviceTools> deviceTools
      , ResourceSupplier supplier, Environment environment, Supplier<Loggers> loggers) {
    this.app = app;
    this.appTools = appTools;
    this.deviceTools = deviceTools;
    this.supplier = supplier;
    this.environment = environment;
    this.loggers = loggers;
  }

  public synchronized static Foundation init(Application app, final Supplier<String> supplier) {
    // Failures reported through this default callback go to Log.w under the tag InitCallback.
    return init((message, exception) -> Log.w("InitCallback", message, exception), app, supplier);
  }

  public static Foundation instance() {
    if (INSTANCE == null) {
      throw new IllegalStateException("Need init first.");
    }
    return INSTANCE;
  }

  public synchronized static Foundation init(
      InitCallback callback, Application app, final Supplier<String> supplier) {
    // Adapts the bare supplier: deviceId() calls supplier.get() on every call, and appId,
    // versionCode and versionName keep their defaults of null, -1 and null.
    return init(callback, app, new InitProvider() {
      @Override
      public String deviceId() {
        return supplier.get();
      }
    });
  }

  public synchronized static Foundation init(
      InitCallback callback, Application app, final InitProvider provider) {
    Objects.requireNonNull(callback);
    Objects.requireNonNull(provider);
    // callback and provider are checked even when already initialised, but app is only checked
    // inside the AppTools factory, so a null app shows up when appTools() is first used.
    if (INSTANCE == null) {

      Supplier<AppTools> appTools = Functions.cache(() -> new AppToolsImpl(callback, Objects.requireNonNull(app), provider));
      Environment environment = new EnvironmentImpl(app);
      // DeviceToolsImpl and ResourceSupplierImpl receive the appTools and deviceTools suppliers
      // rather than built objects.
      Supplier<DeviceTools> deviceTools = Functions.cache(() -> new DeviceToolsImpl(appTools, provider));
      ResourceSupplierImpl supplier = new ResourceSupplierImpl(deviceTools, appTools, environment);
      // logger is created after all other basic things are inited success.
      Supplier<Loggers> loggers = Functions.cache(() -> new LoggersImpl(environment, supplier.gsonWith((gson) -> new GsonBuilder().setPrettyPrinting().serializeNulls().create()))
      );

      INSTANCE =
          new Foundation(app, appTools, deviceTools, supplier, environment, loggers);
    }

    return INSTANCE;
  }

  public static boolean isInited() {
    return INSTANCE != null;
  }

  public Application app() {
    return app;
  }

  public AppTools appTools() {
    return appTools.get();
  }

  public DeviceTools deviceTools() {
    return deviceTools.get();
  }

  public Environment environment() {
    return environment;
  }

  public Loggers logger() {
    return loggers.get();
  }

  public ResourceSupplier resourceSupplier() {
    return supplier;
  }

  public interface InitCallback {
    void onException(String msg, Exception e);
  }

  /**
   * Only deviceId() must be implemented; override the others to supply app id and version values.
   */
  public static abstract class InitProvider {
    public abstract String deviceId();

    /**
     * @return app id, default is null
     */
    @Nullable public String appId() {
      return null;
    }

    /**
     * @return app version code, default is -1
     */
    public int versionCode() {
      return -1;
    }

    /**
     * @return app version name, default is null
     */
    @Nullable
    public String versionName() {
      return null;
    }
  }

}
