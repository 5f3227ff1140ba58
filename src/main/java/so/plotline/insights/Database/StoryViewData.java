package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One row of table storyview per story: the highest slide index viewed and when it was last
 * viewed, in milliseconds.
 */
@Entity(tableName = "storyview")
public class StoryViewData {
    @PrimaryKey
    @NonNull
    public String storyId = "";

    @ColumnInfo(name = "last_viewed_slide_index")
    public Integer lastViewedSlideIndex;

    public Long lastUpdated;
}
