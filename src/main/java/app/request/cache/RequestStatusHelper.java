/*
 * Sets status and updateTime on RequestEntity objects in memory only; nothing reaches the table
 * until the caller passes them to RequestDao update or updateList. markPending sets status 1,
 * which keeps a row out of the DAO's status 0 queries, and markDone sets it back to 0. Both stamp
 * updateTime with the server time that CommonApi reports.
 */
package app.request.cache;

import com.melvetor.bg.api.common.CommonApi;
import com.melvetor.bg.helper.network.cache.database.RequestEntity;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;

import java.util.List;

public class RequestStatusHelper {

    public static void markPending(RequestEntity entity) {
        if (entity != null) {
            entity.status = 1;
            touchUpdateTime(entity);
        }
    }

    /**
     * The list variants skip null or empty lists; null elements inside a list are ignored by the
     * single-entity methods.
     */
    public static void markPendingList(List<RequestEntity> entities) {
        if (entities != null && entities.size()>0) {
            for (RequestEntity entity : entities) {
                markPending(entity);
            }
        }
    }

    public static void markDone(RequestEntity entity) {
        if (entity != null) {
            touchUpdateTime(entity);
            entity.status = 0;
        }
    }

    public static void markDoneList(List<RequestEntity> entities) {
        if (entities != null && entities.size()>0) {
            for (RequestEntity entity : entities) {
                markDone(entity);
            }
        }
    }

    public static void touchUpdateTime(RequestEntity entity) {
        if (entity != null) {
            entity.updateTime = ModuleApi.getApi(CommonApi.class).getServerTime();
        }
    }

}
