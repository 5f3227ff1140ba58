/*
 * Room access to table feature_flags, with one row per flag id holding the values last reported.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface FeatureFlagDao {
    @Query("SELECT * FROM feature_flags WHERE featureFlagId = :flagId LIMIT 1")
    FeatureFlagData find(String flagId);

    /**
     * REPLACE overwrites an existing row with the same flag id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(FeatureFlagData featureFlagData);

    /**
     * Changes the row of flagId in place; when no row has that id nothing is written, so a new
     * flag needs insert.
     */
    @Query("UPDATE feature_flags SET `key` = :key, inTargetGroup = :inTargetGroup, experimentType = :experimentType, variantId = :variantId, payload = :payload WHERE featureFlagId = :flagId")
    void update(String flagId, String key, Boolean inTargetGroup, String experimentType, String variantId, String payload);
}
