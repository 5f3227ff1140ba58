package so.plotline.insights.Database;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One row of table init_data: the last init response body, its ttl and the time it was stored,
 * both in milliseconds.
 */
@Entity(tableName = "init_data")
public class CachedResponse {
    @PrimaryKey(autoGenerate = true)
    public int id;

    @ColumnInfo(name = "initData")
    public String responseBody;

    public Long ttl;

    @ColumnInfo(name = "lastInitTime")
    public Long timestamp;
}
