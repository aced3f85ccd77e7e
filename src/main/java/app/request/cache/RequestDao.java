/*
 * Room data-access contract for the cache_request table. It writes and deletes entities singly or
 * in batches, resets stale rows through markExpired, and reads rows with status 0 whose
 * requestTime is at or after a given value. RequestStatusHelper sets the status and updateTime
 * fields that these queries filter on.
 */
package app.request.cache;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.melvetor.bg.helper.network.cache.database.RequestEntity;

import java.util.List;

@Dao
public interface RequestDao {

    @Insert
    void insert(RequestEntity entity);

    @Update
    void update(RequestEntity entity);

    @Delete
    void delete(RequestEntity entity);

    @Delete
    void deleteList(List<RequestEntity> entity);

    @Update
    void updateList(List<RequestEntity> entity);

    //规定过期时间之外的数据过期：
    @Query("Update cache_request SET status = 0,updateTime=:currentTime WHERE (:currentTime-updateTime)>:compareTime")
    void markExpired(long currentTime, long compareTime);

    /**
     * The LIMIT caps the returned list at 10000 rows; a null bizType matches no rows.
     */
    @Query("SELECT * from cache_request WHERE status = 0 AND bizType = :bizType AND requestTime >= :requestTime LiMIT 10000")
    List<RequestEntity> getPendingByBizType(String bizType, long requestTime);

    @Query("SELECT * from cache_request WHERE status = 0 AND requestTime >= :requestTime AND autoRequest = 1 LiMIT 10000")
    List<RequestEntity> getPendingAutoRequests(long requestTime);
}
