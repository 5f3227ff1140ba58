/*
 * Room access to table init_data; CacheStore deletes all rows and then inserts the new response in
 * one transaction.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

@Dao
public interface CachedResponseDao {
    @Query("SELECT * FROM init_data ORDER BY id DESC LIMIT 1")
    CachedResponse getLatest();

    @Query("DELETE FROM init_data")
    void deleteAll();

    @Insert
    void insert(CachedResponse cachedResponse);
}
