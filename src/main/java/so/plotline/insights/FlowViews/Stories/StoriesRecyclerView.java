/*
 * Full-width, content-height horizontal strip that shows a widget's stories through a
 * StoriesAdapter built from widget.content.
 */
package so.plotline.insights.FlowViews.Stories;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import so.plotline.insights.Models.WidgetCampaign;

public class StoriesRecyclerView extends RecyclerView {

    public StoriesRecyclerView(@NonNull Context context, WidgetCampaign widget) {
        super(context);
        setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        ));
        setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        // Building the adapter starts its background read-status sort, so the order can change
        // after the first display.
        StoriesAdapter adapter = new StoriesAdapter(widget.content);
        setAdapter(adapter);
    }
}
