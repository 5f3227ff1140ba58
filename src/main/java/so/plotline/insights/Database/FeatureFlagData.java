package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One row of table feature_flags: the last values of a flag that were reported to the server.
 */
@Entity(tableName = "feature_flags")
public class FeatureFlagData {
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "featureFlagId")
    public String flagId = "";

    public String key;
    public Boolean inTargetGroup;
    public String experimentType;
    public String variantId;
    public String payload;
}
