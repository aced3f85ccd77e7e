/*
 * Shared base for both coverage tasks: it holds the Gson supplier and the cached feature switch,
 * and builds the parameter map for one coverage event. That map is sent through the RcProvider
 * report call under id 10151, with extra fields packed as a JSON string under "ext".
 */
package coverage;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import log.Logger;
import xmg.mobilebase.arch.config.RemoteConfig;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.arch.foundation.function.Supplier;
import xmg.mobilebase.arch.foundation.util.Functions;
import xmg.mobilebase.command_center.CommandCenter;
import xmg.mobilebase.command_center.internal.command.BaseCommand;
import xmg.mobilebase.command_center.internal.command.CoverageStatCommand;
import xmg.mobilebase.putils.ObjectUtils;

class CoverageStatReporter {
  Supplier<Gson> gson = Foundation.instance().resourceSupplier().safeGson();

  /**
   * Read through Functions.cache with default true, so reporting stays on when the key is absent.
   */
  Supplier<Boolean> coverageEnabled = Functions.cache(new Supplier<Boolean>() {
    @Override
    public Boolean get() {
      return RemoteConfig.getInstance().getBooleanFast("ab_coverage_stat_command_0511", true);
    }
  });

  void report(String event, @NonNull BaseCommand command, @NonNull CoverageStatCommand coverageStatCommand) {
    Map<String, String> params = new HashMap<>(6);
    params.put("resource_type", coverageStatCommand.resourceType);
    // An empty or null resourceId is sent as "0".
    params.put("resource_id", TextUtils.isEmpty(coverageStatCommand.resourceId) ? "0" : coverageStatCommand.resourceId);
    params.put("resource_version", coverageStatCommand.targetVersion);
    params.put("data_version", "0.0.1");
    params.put("event", event);
    long transactionId = coverageStatCommand.transactionId;
    // A transactionId of 0 or less is replaced by the current time in milliseconds, so commands
    // never stamped by reportActive still carry a value.
    params.put("transaction_id", String.valueOf(transactionId <= 0 ? System.currentTimeMillis() : transactionId));

    final Map<String, String> extMap = new HashMap<>(1);
    extMap.put("command_task_id", String.valueOf(command.id));
    if (ObjectUtils.areEqual(coverageStatCommand.resourceType, CoverageStatCommand.ResourceType.Monica.getValue())) {
      // Only Monica commands report "1" here, and only when RemoteConfig is initialized; all other
      // types send "0".
      extMap.put("resource_program_version", (!RemoteConfig.getInstance().isInitialized()) ? "0" : "1");
    } else {
      extMap.put("resource_program_version", "0");
    }
    params.put("ext", gson.get().toJson(extMap));

    CommandCenter.getRcProvider().report(10151L, params, null);
    Logger.i("CommandCenter.BaseCoverageStatTask", "report. " + params);
  }

  void reportWithState(boolean set, @NonNull BaseCommand command, @NonNull CoverageStatCommand coverageStatCommand) {
    // set true sends "report_effective", used for the updated state; false sends "report_active".
    String event = set ? "report_effective" : "report_active";
    report(event, command, coverageStatCommand);
  }

}
