/*
 * Room access to table widget_data, with one row per client element id holding its widget JSON.
 */
package so.plotline.insights.Database;

import java.util.List;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface WidgetDao {
    /**
     * Null when no row exists for the element.
     */
    @Query("SELECT * FROM widget_data WHERE clientElementId = :clientElementId LIMIT 1")
    WidgetData getByElementId(String clientElementId);

    @Query("SELECT * FROM widget_data")
    List<WidgetData> getAll();

    @Query("DELETE FROM widget_data")
    void deleteAll();

    /**
     * REPLACE overwrites the row with the same element id; any number of rows may be passed.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(WidgetData... widgetsData);
}
