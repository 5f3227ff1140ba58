package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One row of table events per event name: how often it was tracked, a JSON array of the times it
 * was tracked (milliseconds), and the JSON properties it was last tracked with.
 */
@Entity(tableName = "events")
public class EventData {
    @PrimaryKey
    @NonNull
    public String eventName = "";

    public int count;
    public String timestamps;
    public String properties;
}
