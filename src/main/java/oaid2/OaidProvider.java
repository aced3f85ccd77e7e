/*
 * Reads the OAID by reflection: it loads a platform class, creates an instance and calls its
 * getOAID(Context), then logs and saves the value for getOaid to return.
 */
package oaid2;

import android.content.Context;

import java.lang.reflect.Method;

import log.Logger;
import oaid.BaseOaidProvider;

public class OaidProvider extends BaseOaidProvider {
    /**
     * 初始化获取oaid的逻辑
     */
    @Override
    public void init(Context context) {
        // If the class or method is absent, the exception is swallowed, so oaid keeps its prior
        // value and nothing is saved.
        try {
            Class<?> idProviderImpl = Class.forName("com.android.id.impl.IdProviderImpl");
            Object getOAID = idProviderImpl.newInstance();
            Method getID = idProviderImpl.getMethod("getOAID", Context.class);
            oaid = (String) getID.invoke(getOAID, context);
            Logger.info("Identifier", "oaid is: %s", oaid);
            saveOaid(oaid);
        } catch (Exception e) {
            // nothing
        }
        supported = true;
    }

    /**
     * 获取oaid
     */
    @Override
    public String getOaid() {
        return oaid;
    }
}
