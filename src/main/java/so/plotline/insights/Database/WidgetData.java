package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One row of table widget_data: the widget campaigns stored for one client element, as a JSON
 * array, and the time they were saved in milliseconds.
 */
@Entity(tableName = "widget_data")
public class WidgetData {
    @PrimaryKey
    @NonNull
    public String clientElementId = "";

    @ColumnInfo(name = "widgetData")
    public String widgetsJson;

    @ColumnInfo(name = "lastUpdated")
    public Long timestamp;
}
