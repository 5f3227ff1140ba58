package so.plotline.insights.Database;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One row of table stored_events per tracked event: its name, JSON properties and time in
 * milliseconds.
 */
@Entity(tableName = "stored_events")
public class StoredEvent {
    @PrimaryKey(autoGenerate = true)
    public long eventId;

    public String eventName;
    public String eventProperties;
    public Long timestamp;
}
