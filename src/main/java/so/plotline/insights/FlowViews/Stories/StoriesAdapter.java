/*
 * Feeds a horizontal strip of story thumbnails and opens the story viewer on tap. The constructor
 * calls sortStories, which loads each story's highest seen slide in the background, then reorders
 * storyItems in place into favourites, unread and read, and refreshes the list. Binding reads that
 * map to pick a seen or unseen ring, drawn as an image or a coloured oval, and loads images with
 * Glide. A tap opens a StoryViewerDialog, closing any earlier one held through a weak reference;
 * the dialog's callback re-sorts the list. The static launchStory and showStoriesIfReady open a
 * story by id, waiting for widgets data when it has not loaded.
 */
package so.plotline.insights.FlowViews.Stories;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textview.MaterialTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import so.plotline.insights.Database.StoryStatusLoader;
import so.plotline.insights.Database.WidgetData;
import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.FlowViews.FlowViewUtils;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Models.StorySettings;
import so.plotline.insights.Models.StoriesData;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;
import so.plotline.insights.Tasks.StorySearchTask;
import so.plotline.insights.Tasks.TaskRunner;
import so.plotline.insights.Track;

public class StoriesAdapter extends RecyclerView.Adapter<StoriesAdapter.StoryViewHolder> {

    /**
     * This is the same list object as StoriesData.stories, so sorting reorders the caller's list
     * too.
     */
    public List<Story> storyItems;
    public StorySettings widgetSettings;
    /**
     * Maps storyId to the highest slide index seen. It is empty until the first sortStories load
     * returns, so early binds treat every story with slides as unread.
     */
    public Map<String, Integer> storyViewData = new HashMap<>();
    /**
     * Held weakly so the adapter does not keep a closed dialog alive; used only to dismiss the
     * previous viewer before opening a new one.
     */
    public WeakReference<StoryViewerDialog> dialogRef;

    public static class StoryViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public ImageView border;
        public ImageView favouriteIcon;
        public MaterialTextView title;
        public ShapeableImageView backgroundImage;
        public CardView cardView;

        /**
         * backgroundImage and cardView are looked up only for the rect layout and stay null
         * otherwise, so the holder must be built with the same settings used when binding.
         */
        public StoryViewHolder(View itemView, StorySettings settings) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.story_thumbnail);
            border = itemView.findViewById(R.id.story_border);
            title = itemView.findViewById(R.id.story_title);
            favouriteIcon = itemView.findViewById(R.id.favourite_icon);
            if (settings.thumbnailType.equals("THUMBNAIL_TYPE_RECT")) {
                backgroundImage = itemView.findViewById(R.id.background_image);
                cardView = itemView.findViewById(R.id.cardView);
            }
        }
    }

    public StoriesAdapter(StoriesData widgetContent) {
        this.storyItems = widgetContent.stories;
        this.widgetSettings = widgetContent.settings;
        sortStories();
    }

    public static void launchStory(Context context, String storyId, String storySlideIndex, List<WidgetData> widgetsData) {
        TaskRunner.execute(new StorySearchTask(storyId, storySlideIndex, widgetsData, (stories, settings, position, slideCode) -> {
            // A search with no match gives nulls and nothing is shown.
            if (stories == null || settings == null) {
                return;
            }
            Handler handler = new Handler(Looper.getMainLooper());
            // Posting to the main looper keeps dialog creation and show on the UI thread,
            // whichever thread delivers the search result.
            handler.post(() -> {
                // Uses an empty seen map and a no-op refresh, since no adapter list needs
                // re-sorting here; goToSlide runs after show.
                StoryViewerDialog storyViewerDialog = new StoryViewerDialog(context, stories, position, settings, new HashMap<>(), () -> {
                });
                storyViewerDialog.show();
                storyViewerDialog.goToSlide(slideCode);
            });
        }));
    }

    public static void showStoriesIfReady(Context context, String storyId, String storySlideIndex) {
        // With widgets data already loaded the story opens at once; otherwise the launch is
        // deferred to the listener call that delivers the data.
        if (!Plotline.getInstance().getWidgetsData().isEmpty()) {
            launchStory(context, storyId, storySlideIndex, Plotline.getInstance().getWidgetsData());
            return;
        }

        Plotline.getInstance().setWidgetsDataListener(widgetsData -> {
            launchStory(context, storyId, storySlideIndex, widgetsData);
        });
    }

    @Override
    public StoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        StoryViewHolder resultHolder;

        if (widgetSettings.thumbnailType.equals("THUMBNAIL_TYPE_RECT")) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.plotline_story_thumbnail_item_rect, parent, false);
            resultHolder = new StoryViewHolder(view, widgetSettings);
            // Rect cards take rectWidth by rectHeight in dp, and the title is given the card's
            // width so long titles wrap under it.
            resultHolder.backgroundImage.getLayoutParams().height = (int) FlowViewUtils.dpToPx(widgetSettings.rectHeight);
            resultHolder.backgroundImage.getLayoutParams().width = (int) FlowViewUtils.dpToPx(widgetSettings.rectWidth);
            resultHolder.title.getLayoutParams().width = (int) FlowViewUtils.dpToPx(widgetSettings.rectWidth);
            resultHolder.cardView.setRadius((int)FlowViewUtils.dpToPx(widgetSettings.rectCornerRadius));
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.plotline_story_thumbnail_item, parent, false);
            resultHolder = new StoryViewHolder(view, widgetSettings);
            // For circular thumbnails the title spans the ring plus 4 dp; for example a borderSize
            // of 72 gives a 76 dp title.
            resultHolder.title.getLayoutParams().width = (int) FlowViewUtils.dpToPx(4 + widgetSettings.borderSize);
        }
        int paddingCard = (int) FlowViewUtils.dpToPx(widgetSettings.itemSpacing);
        // Half the spacing goes on each side, so neighbours end up a full itemSpacing apart; 12 dp
        // spacing gives 6 dp per side.
        resultHolder.itemView.setPadding(paddingCard / 2, 0, paddingCard / 2, 0);

        resultHolder.thumbnail.getLayoutParams().width = (int) FlowViewUtils.dpToPx(widgetSettings.thumbnailSize);
        resultHolder.thumbnail.getLayoutParams().height = (int) FlowViewUtils.dpToPx(widgetSettings.thumbnailSize);

        resultHolder.border.getLayoutParams().width = (int) FlowViewUtils.dpToPx(widgetSettings.borderSize);
        resultHolder.border.getLayoutParams().height = (int) FlowViewUtils.dpToPx(widgetSettings.borderSize);

        return resultHolder;
    }

    @Override
    public void onBindViewHolder(StoryViewHolder holder, int position) {
        Story story = storyItems.get(position);
        List<?> content = story.slides;

        // Not-seen is -1, so it is less than 0 (first slide seen)
        int maxSlideSeen = storyViewData.containsKey(story.storyId) ? storyViewData.get(story.storyId) : -1;
        // With 5 slides, a maxSlideSeen of 3 gives 4 > 3, which is unread, and 4 gives read; a
        // story with no slides gives -1 > -1, so it counts as read even if never opened.
        boolean isUnread = (content.size() - 1) > maxSlideSeen;

        applyBorderState(holder, isUnread);

        Glide.with(holder.thumbnail.getContext())
                .load(story.thumbnailUrl)
                .transform(new CircleCrop())
                .into(holder.thumbnail);

        // A throwaway Layout whose only job is to make applyTextStyles centre the title.
        Layout layout = new Layout();
        layout.alignX = "CENTER";

        FlowViewBuilder.applyTextStyles(holder.title.getContext(), layout, widgetSettings.titleStyle, holder.title, story.title, true);
        boolean isRect = widgetSettings.thumbnailType.equals("THUMBNAIL_TYPE_RECT");
        if (isRect) {
            Glide.with(holder.backgroundImage.getContext())
                    .load(story.backgroundImageUrl)
                    .transform(new CenterCrop())
                    .into(holder.backgroundImage);
        }

        if (story.isFavourite) {

            holder.favouriteIcon.setVisibility(View.VISIBLE);
            Glide.with(holder.favouriteIcon.getContext())
                    .load(widgetSettings.favouriteIconUrl)
                    .into(holder.favouriteIcon);
            int size = (int) FlowViewUtils.dpToPx(widgetSettings.favouriteIconSize);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size, size);
            layoutParams.gravity = Gravity.END | Gravity.BOTTOM;
            if (isRect) {
                // These margins are raw pixels, unlike the dp-converted icon size.
                layoutParams.bottomMargin = 16;
                layoutParams.rightMargin = 12;
            }
            holder.favouriteIcon.setLayoutParams(layoutParams);
        } else {
            // Rows are recycled, so the icon has to be hidden explicitly for non-favourites.
            holder.favouriteIcon.setVisibility(View.GONE);
        }

        // position is the one captured at this bind; sortStories ends with notifyDataSetChanged,
        // which rebinds rows and refreshes these listeners after a reorder.
        holder.itemView.setOnClickListener(v -> {
            Activity activity = Track.findActivity(v.getContext());
            if (activity instanceof FragmentActivity) {
                try{
                    StoryViewerDialog dialog = this.dialogRef != null ? dialogRef.get() : null;
                    // Closing the still-open viewer keeps at most one opened from this adapter.
                    if(dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    // The viewer gets the shared story list and seen map, and re-sorts when its
                    // refresh callback fires so newly read stories move down.
                    dialog = new StoryViewerDialog(activity, storyItems, position, widgetSettings, storyViewData, () -> {
                        sortStories();
                    });
                    this.dialogRef = new WeakReference<>(dialog);
                    dialog.show();
                } catch (Exception err) {
                    DebugHelper.logException(err);
                }
            } else {
                DebugHelper.log("Story Dialog is not shown since the parent is not a FragmentActivity; Refer to docs.");
            }
        });
    }

    @Override
    public int getItemCount() {
        return storyItems.size();
    }

    public void sortStories() {
        TaskRunner.execute(new StoryStatusLoader(storyItems, data -> {
            storyViewData = data;
            List<Story> favourites = new ArrayList<>();
            List<Story> viewed = new ArrayList<>();
            List<Story> notViewed = new ArrayList<>();

            for (Story story : storyItems) {
                // Example: A is a favourite, B has 3 slides with 2 seen, and C has 3 slides and is
                // missing from the map. The result is A, C, B. Favourites lead whatever their read
                // state, and each group keeps its existing relative order.
                int maxSeen = data.containsKey(story.storyId) ? data.get(story.storyId) : -1;
                if (story.isFavourite) {
                    favourites.add(story);
                } else if ((story.slides.size() - 1) > maxSeen) {
                    notViewed.add(story);
                } else {
                    viewed.add(story);
                }
            }

            // The list is cleared and refilled in place rather than replaced, because the
            // constructor took the caller's list object.
            storyItems.clear();
            storyItems.addAll(favourites);
            storyItems.addAll(notViewed);
            storyItems.addAll(viewed);

            notifyDataSetChanged();
        }));
    }

    /**
     * Light grey 4 dp oval ring, used when no border image or colour can be used.
     */
    public final GradientDrawable createDefaultBorder() {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.OVAL);
        gradientDrawable.setStroke((int) FlowViewUtils.dpToPx(4), Color.LTGRAY);
        return gradientDrawable;
    }

    public final void applyBorderState(StoryViewHolder holder, boolean isUnread) {
        String resolvedUrl = isUnread ? widgetSettings.unseenBorderImageUrl : widgetSettings.seenBorderImageUrl;
        String borderColor = isUnread ? widgetSettings.unseenBorderColor : widgetSettings.seenBorderColor;

        // The image ring needs both a valid URL and useBorderImage; if the image fails to load,
        // Glide shows the grey default ring instead.
        if (StorySettings.isValidUrl(resolvedUrl) && widgetSettings.useBorderImage) {
            // A recycled row may still carry a colour ring from its previous story
            holder.border.setBackground(null);
            Glide.with(holder.border.getContext())
                    .load(resolvedUrl)
                    .error(createDefaultBorder())
                    .into(holder.border);
            return;
        }
        // ... or an image ring, loaded or still loading
        Glide.with(holder.border.getContext()).clear(holder.border);

        // A null or blank colour goes straight to the default ring, without trying to parse it.
        if (borderColor != null && !borderColor.trim().isEmpty()) {
            applyBorderColor(holder, borderColor);
        } else {
            holder.border.setBackground(createDefaultBorder());
        }
    }

    public final void applyBorderColor(StoryViewHolder holder, String borderColor) {
        try {
            // parseColor throws IllegalArgumentException on unparsable input, which leads to the
            // catch below.
            int colorInt = Color.parseColor(borderColor);
            int strokeWidth = (int) FlowViewUtils.dpToPx(widgetSettings.borderWidth);
            int borderSize = (int) FlowViewUtils.dpToPx(widgetSettings.borderSize);
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setShape(GradientDrawable.OVAL);
            gradientDrawable.setStroke(strokeWidth, colorInt);
            holder.border.setBackground(gradientDrawable);
            ViewGroup.LayoutParams layoutParams = holder.border.getLayoutParams();
            // The ring is resized to borderSize, the same size that onCreateViewHolder set.
            layoutParams.width = borderSize;
            layoutParams.height = borderSize;
            holder.border.setLayoutParams(layoutParams);
        } catch (IllegalArgumentException err) {
            // The fallback ring matches createDefaultBorder and leaves the border view's size as
            // it was.
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setShape(GradientDrawable.OVAL);
            gradientDrawable.setStroke((int) FlowViewUtils.dpToPx(4), Color.LTGRAY);
            holder.border.setBackground(gradientDrawable);
        }
    }

    /**
     * Callback with no arguments and no result, fired to ask the owner to refresh.
     */
    public interface RefreshListener {
        void onRefresh();
    }
}
