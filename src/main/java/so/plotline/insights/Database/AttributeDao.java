/*
 * Room queries for table attributes: one reads the stored values of given keys, the other writes
 * values.
 */
package so.plotline.insights.Database;

import java.util.List;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface AttributeDao {
    /**
     * A key with no row is simply absent from the result, so callers looking it up in a map get
     * null.
     */
    @Query("SELECT * FROM attributes WHERE `key` IN (:keys)")
    List<AttributeEntry> getByKeys(List<String> keys);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<AttributeEntry> attributes);
}
