package plugin.goldfinger;

import android.content.Context;

import com.melvetor.bg.mbasic.goldfinger.FingerModelController;
import com.melvetor.bg.mbasic.goldfinger.GoldFinger;
import com.melvetor.bg.mbasic.goldfinger.keealive.KeepAliveStrategy;
import com.melvetor.bg.mbasic.logger.Log;

import java.util.ArrayList;
import java.util.List;

import app.thread.ThreadUtil2;
import fingerprint.HuaweiFingerprintRom;
import finger.rom.OppoCommonFinger;
import goldfinger.rom.XiaoMiCommonFinger;
import goldfinger.vivo.VivoCommonFinger;

/**
 * Entry of the keep-alive assistant: the model of ROM strategies it knows and the automatic run of
 * the one FingerModelController chose for this device.
 */
public final class GoldFingerPlugin {
    private static final String TAG = "GoldFingerPlugin";

    private GoldFingerPlugin() {
    }

    /**
     * The ROM strategies, in the order the guide tries them: Huawei, Xiaomi, Oppo, Vivo.
     */
    public static List<KeepAliveStrategy> loadKeepAliveModel() {
        List<KeepAliveStrategy> model = new ArrayList<>();
        model.add(new HuaweiFingerprintRom());
        model.add(new XiaoMiCommonFinger());
        model.add(new OppoCommonFinger());
        model.add(new VivoCommonFinger());
        return model;
    }

    /**
     * Runs the chosen strategy once in the background; the assistant then stays off until
     * GoldFinger.reactivate.
     */
    public static void startAutoTask(final Context context) {
        if (GoldFinger.isDeactivated()) {
            Log.info(TAG, "startAutoTask: deactivated");
            return;
        }
        final KeepAliveStrategy strategy = FingerModelController.getStrategy();
        if (strategy == null) {
            Log.info(TAG, "startAutoTask: no strategy for this device");
            return;
        }
        GoldFinger.deactivate();
        ThreadUtil2.runAsync(() -> {
            boolean done = strategy.execute(context, (status, stage, extra) ->
                    Log.info(TAG, "%s status=%s stage=%s extra=%s", strategy.getName(), status, stage, extra));
            Log.info(TAG, "startAutoTask %s -> %s", strategy.getName(), done);
        });
    }
}
