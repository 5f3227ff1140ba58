/*
 * Room access to table storyview, with one row per story id. The batch read serves
 * StoryStatusLoader; find and the REPLACE insert serve StoryViewEvent.
 */
package so.plotline.insights.Database;

import java.util.List;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface StoryViewDao {
    /**
     * Ids with no row are absent from the result.
     */
    @Query("SELECT * FROM storyview WHERE storyId IN (:storyIds)")
    List<StoryViewData> getByIds(List<String> storyIds);

    @Query("SELECT * FROM storyview WHERE storyId = :storyId LIMIT 1")
    StoryViewData find(String storyId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(StoryViewData storyViewData);
}
