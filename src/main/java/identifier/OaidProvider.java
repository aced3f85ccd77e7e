package identifier;

import android.content.Context;
import android.os.Build;

import java.lang.reflect.Method;

import oaid.BaseOaidProvider;

public class OaidProvider extends BaseOaidProvider {

    @Override
    public void init(Context context) {
        try {
            // Any Throwable from the reflective lookup or call is swallowed, leaving oaid as it
            // was.
            Class<?> classId = Class.forName("com.android.id.impl.IdProviderImpl");
            Object idProvider = classId.newInstance();
            // The method name depends on the platform level: getOUID on API 29 (Q) and above,
            // getOAID below.
            Method mOAID = classId.getMethod(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "getOUID" : "getOAID", Context.class);
            oaid = (String) mOAID.invoke(idProvider, context);
            log.Logger.info("Identifier", "oaid is: %s", oaid);
            saveOaid(oaid);
        } catch (Throwable ignore) {
        }
        // supported is set whether or not the lookup succeeded.
        supported = true;
    }

    @Override
    public String getOaid() {
        return oaid;
    }

}
