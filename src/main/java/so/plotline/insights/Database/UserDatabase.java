package so.plotline.insights.Database;

import androidx.room.Database;
import androidx.room.RoomDatabase;

/**
 * The SDK's Room database, opened by Plotline.initializeDb. Version 7 is the schema the
 * migrations there lead to; attributes and the base columns of events date from version 1.
 */
@Database(entities = {EventData.class, AttributeEntry.class, WidgetData.class, CachedResponse.class, StoryViewData.class,
        StoredEvent.class, FeatureFlagData.class}, version = 7, exportSchema = false)
public abstract class UserDatabase extends RoomDatabase {
    public abstract WidgetDao getWidgetDao();

    public abstract FeatureFlagDao getFeatureFlagDao();

    public abstract CachedResponseDao getCachedResponseDao();

    public abstract EventDao getEventDao();

    public abstract StoryViewDao getStoryViewDao();

    public abstract AttributeDao getAttributeDao();
}
