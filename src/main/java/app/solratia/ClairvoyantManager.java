/*
 * Keeps one shared handler, with its Context and target package, and bridges JSON text to it. init
 * stores all three and at once sends an explicit broadcast to a fixed receiver class in that
 * package. seeContent parses the JSON into the handler's request type, calls the handler and
 * returns the handler's answer as JSON. Until init has run, seeContent has no handler and returns
 * "".
 */
package app.solratia;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.melvetor.bg.mbasic.solratia.clairvoyant.IClairvoyant;
import com.google.gson.Gson;

import java.io.Serializable;

import log.Logger;

import reflection.GenericTypeUtil;

public class ClairvoyantManager {

    private IClairvoyant clairvoyant;

    private String packageName;
    private Context context;

    /**
     * volatile makes a thread that sees a non-null instance also see it fully constructed, which
     * the double-checked lock in getInstance depends on.
     */
    private static volatile ClairvoyantManager instance;

    public static ClairvoyantManager getInstance() {
        if (instance == null) {
            synchronized (ClairvoyantManager.class) {
                if (instance == null) {
                    instance = new ClairvoyantManager();
                }
            }
        }
        return instance;
    }

    public void init(Context context, IClairvoyant clairvoyant, String packageName) {
        this.clairvoyant = clairvoyant;
        this.context = context;
        this.packageName = packageName;
        sendStartBroadcast();
    }

    public void sendStartBroadcast() {
        // The fields are copied to locals so the null/empty check and the send use the same values
        // even if init runs again meanwhile.
        Context ctx = context;
        String pkgName = packageName;
        if (ctx != null && !TextUtils.isEmpty(pkgName)) {
            Intent intent = new Intent();
            intent.setAction("com.melvetor.bg.ACTION_CLAIRVOYANT_START");
            intent.setClassName(pkgName, "com.melvetor.bg.mbasic.solratia_user.ClairvoyantStartReceiver");
            ctx.sendBroadcast(intent);
        }
    }

    public String seeContent(String content) {
        Logger.i("ClairvoyantManager", "see " + content);
        IClairvoyant current = clairvoyant;
        if (current != null) {
            try {
                // request type is the clairvoyant's second generic argument
                Class clazz = GenericTypeUtil.getGenericClass(current, 1);
                Gson gson = new Gson();
                // If the parsed object is not Serializable, the cast throws ClassCastException,
                // which the Throwable catch below turns into a "" reply.
                Serializable result = current.seeContent((Serializable) gson.fromJson(content, clazz));
                return gson.toJson(result);
            } catch (Throwable e) {
                Logger.e("ClairvoyantManager", "see exception", e);
            }
        } else {
            Logger.d("ClairvoyantManager", "clairvoyant null");
        }

        // Callers get "" both when no handler is set and when parsing, the handler call or
        // serialization throws.
        return "";
    }

    private ClairvoyantManager() {
    }
}
