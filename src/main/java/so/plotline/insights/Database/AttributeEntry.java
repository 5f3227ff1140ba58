package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One row of table attributes: the last value identified for a user attribute. The table has been
 * part of the schema since version 1, so no migration creates it.
 */
@Entity(tableName = "attributes")
public class AttributeEntry {
    @PrimaryKey
    @NonNull
    public String key = "";

    public String value;
}
