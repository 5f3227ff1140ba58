/*
 * Room access used by TrackEvent: the per-name counters in table events, and one appended row per
 * event in stored_events.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface EventDao {
    @Query("SELECT * FROM events WHERE eventName = :eventName LIMIT 1")
    EventData find(String eventName);

    /**
     * REPLACE lets TrackEvent write back by event name either the row it found or a new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertEvent(EventData eventData);

    @Insert
    void insertStoredEvent(StoredEvent storedEvent);
}
