/*
 * Declares the contract a host implements to set itself up, start, report readiness, and supply a
 * JSON converter, configuration, file system, reporter, service manager, Android context and
 * native library loader.
 */
package almighty.host;

import android.content.Context;

import androidx.annotation.NonNull;

import app.almighty3.AlmightyServiceManager;
import app.json.JsonConverter;

import soloader.SoLibraryLoader;

import xmg.mobilebase.almighty.config.AlmightyConfigSystem;
import xmg.mobilebase.almighty.file.AlmightyFileSystem;
import xmg.mobilebase.almighty.report.AlmightyReporter;

public interface AlmightyHost {
  void setup();

  boolean start();

  @NonNull JsonConverter getJsonConverter();

  @NonNull AlmightyConfigSystem getConfigSystem();

  boolean isReady();

  @NonNull AlmightyFileSystem getFileSystem();

  @NonNull AlmightyReporter getReporter();

  @NonNull AlmightyServiceManager getServiceManager();

  @NonNull Context getContext();

  @NonNull SoLibraryLoader getSoLoader();

}
