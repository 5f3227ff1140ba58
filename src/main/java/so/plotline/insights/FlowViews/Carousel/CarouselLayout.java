/*
 * Builds a swipeable carousel of step views on a ViewPager2, with optional dot indicators, side
 * peeking of neighbouring pages, auto-scrolling and infinite looping, all driven by the layout's
 * carousel settings. For looping, the adapter list gets a copy of the last page in front and a
 * copy of the first page at the end. Adapter positions then run from 0 to pageCount+1, and
 * toRealPosition maps them back to page indexes. A page-change callback restyles indicators and
 * restarts the auto-scroll timer. When scrolling settles on a copy, the pager jumps silently to
 * the real page.
 */
package so.plotline.insights.FlowViews.Carousel;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;

import so.plotline.insights.FlowController.ActionListener;
import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.FlowViews.FlowViewUtils;
import so.plotline.insights.FlowViews.ScrollInterceptLayout;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.StyleHelper;
import so.plotline.insights.Models.FlipperConfig;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.R;

public class CarouselLayout extends RelativeLayout {
    public final Layout layout;
    public final FlipperConfig config;
    public final ViewPager2 pager;
    public final ActionListener actionListener;
    public final FlowStep flowStep;
    public final boolean isFrameLayout;
    public final boolean dismissLayout;
    /**
     * A fixed id lets the indicator layout rules position the dots relative to the pager.
     */
    public final int pagerId = 1001;
    /**
     * Counts real pages from layout.layouts, not viewList, so both must have the same size and
     * order.
     */
    public int pageCount = 0;
    public ScrollInterceptLayout navView;
    public ImageView[] indicators;
    public Handler handler;
    public Runnable autoScrollRunnable;
    /**
     * Set to true when onPageScrolled first notices a page change and cleared only by
     * updateIndicators, so repeated scroll frames for one move don't handle it again.
     */
    public Boolean scrolling = false;

    public CarouselLayout(Context context, Layout layout, ArrayList<View> viewList, FlowStep flowStep, ActionListener actionListener, boolean isFrameLayout, boolean dismissLayout) {
        super(context);
        this.layout = layout;
        this.config = layout.carouselSettings;
        this.pageCount = layout.layouts.size();
        this.flowStep = flowStep;
        this.actionListener = actionListener;
        this.isFrameLayout = isFrameLayout;
        this.dismissLayout = dismissLayout;
        this.setGravity(Gravity.CENTER);

        // With interceptScroll, the pager and indicators are nested in a ScrollInterceptLayout
        // instead of being added to this view directly.
        if (config.interceptScroll) {
            this.navView = new ScrollInterceptLayout(context);
        }
        this.pager = new ViewPager2(context);
        pager.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT
        ));
        pager.setId(pagerId);

        ArrayList<View> newList = withLoopViews(viewList);

        pager.setAdapter(new CarouselAdapter(newList));

        // Sets the pager height from the tallest page, measured once the pager has a width.
        if (layout.carouselSettings.adjustHeight) {
            measurePager(newList);
        }

        // Peek mode shows slices of the neighbouring pages. Padding narrows the visible page,
        // clipping is off so the neighbours can draw into that padding, and one page on each side
        // is kept laid out.
        if (config.showPeek) {
            pager.setClipToPadding(false);
            pager.setClipChildren(false);
            pager.setOffscreenPageLimit(1);

            try {
                pager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Runs once, because the listener removes itself so later layouts don't
                        // pad again. Example: a pagerWidth of 1000 px and a pageWidthRatio of 0.8
                        // give a pageWidth of 800 and 100 px of padding on each side.
                        pager.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        int pagerWidth = pager.getWidth();
                        int pageWidth = (int) (pagerWidth * config.pageWidthRatio);
                        int sidePadding = (pagerWidth - pageWidth) / 2;

                        pager.setPadding(sidePadding, 0, sidePadding, 0);
                    }
                });
            } catch (Exception ex) {
                DebugHelper.logException(ex);
            }

            pager.setPageTransformer(new MarginPageTransformer(
                    (int) FlowViewUtils.dpToPx(config.pageMargin)
            ));
        }
        // In loop mode adapter position 0 holds the copy of the last page, so the real startIndex
        // sits one position further on.
        pager.setCurrentItem(config.infiniteLoop ? config.startIndex + 1 : config.startIndex, false);

        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {

            // Holds the adapter position last handled, starting where setCurrentItem placed the
            // pager.
            private int lastPosition = config.infiniteLoop ? config.startIndex + 1 : config.startIndex;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The first scroll frame at a new position cancels pending auto-scroll posts,
                // moves the indicator highlight from the old real page to the new one and re-arms
                // the timer.
                if (position != lastPosition && !scrolling) {
                    if (null != handler) {
                        handler.removeCallbacksAndMessages(null);
                    }
                    scrolling = true;

                    if (config.showIndicators) {

                        updateIndicators(
                                config.infiniteLoop ? toRealPosition(position) : position,
                                config.infiniteLoop ? toRealPosition(lastPosition) : lastPosition,
                                context
                        );
                    }
                    lastPosition = position;

                    startAutoScroll();
                }
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                startAutoScroll();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);

                try {
                    // Once a swipe settles on a copy, the pager jumps without animation to the
                    // real page that copy mirrors. Example with pageCount 3: position 4 copies
                    // page 0, so the pager jumps to 1; position 0 copies page 2, so it jumps to 3.
                    if (config.infiniteLoop && state == ViewPager2.SCROLL_STATE_IDLE) {
                        int currentPosition = pager.getCurrentItem();

                        if (currentPosition == pageCount + 1) {
                            pager.setCurrentItem(1, false);
                            int newPosition = 1;

                            if (config.showIndicators) {
                                // Highlights the first dot and resets the last page's dot.
                                updateIndicators(0, pageCount - 1, context);
                            }
                            lastPosition = newPosition;

                        } else if (currentPosition == 0) {
                            pager.setCurrentItem(pageCount, false);

                            int newPosition = pageCount;

                            if (config.showIndicators) {
                                updateIndicators(pageCount - 1, 0, context);
                            }
                            lastPosition = newPosition;
                        }
                    }
                } catch (Exception ex) {
                    DebugHelper.logException(ex);
                }
            }
        });

        if (null != navView) {
            this.navView.addView(pager);
            this.addView(navView);
        } else {
            this.addView(pager);
        }

        if (config.showIndicators) {
            this.addIndicators(context);
        }

        if (config.autoScroll) {
            this.startAutoScroll();
        }
    }

    /**
     * Without looping the list is returned as is. Otherwise fresh views are built for the first
     * and last layouts, because a View can have only one parent and so the real pages cannot be
     * reused. Example: pages A, B, C become C', A, B, C, A'.
     */
    private ArrayList<View> withLoopViews(ArrayList<View> list) {
        if (!config.infiniteLoop) {
            return list;
        }
        ArrayList<View> newList = new ArrayList<>();
        Layout firstLayout = layout.layouts.get(0);
        Layout lastLayout = layout.layouts.get(layout.layouts.size() - 1);

        // dummy views for looping
        View loopViewEnd = FlowViewBuilder.createStepView(
                getContext(),
                lastLayout,
                flowStep,
                actionListener,
                isFrameLayout,
                dismissLayout
        );

        View loopViewStart = FlowViewBuilder.createStepView(
                getContext(),
                firstLayout,
                flowStep,
                actionListener,
                isFrameLayout,
                dismissLayout
        );

        newList.add(loopViewEnd);

        newList.addAll(list);
        newList.add(loopViewStart);

        return newList;
    }

    /**
     * Each view is measured at the pager's exact width with unbounded height. Posting waits until
     * the pager is laid out so its width is known. In peek mode the tallest height is scaled by
     * pageWidthRatio.
     */
    private void measurePager(ArrayList<View> viewList) {
        if (null == viewList || viewList.isEmpty()) {
            return;
        }

        try {
            pager.post(() -> {
                int maxHeight = 0;
                for (View view : viewList) {
                    view.measure(
                            View.MeasureSpec.makeMeasureSpec(pager.getWidth(), View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                    );

                    int height = view.getMeasuredHeight();
                    maxHeight = Math.max(maxHeight, height);
                }

                if (maxHeight > 0) {
                    ViewGroup.LayoutParams params = pager.getLayoutParams();

                    params.height = maxHeight;

                    if (config.showPeek) {
                        params.height = (int) (maxHeight * config.pageWidthRatio);
                    }
                    pager.setLayoutParams(params);
                    pager.requestLayout();
                }
            });
        } catch (Exception ex) {
            DebugHelper.logException(ex);
        }
    }

    /**
     * Maps an adapter position to a page index. With pageCount 3, position 0 gives 2, position 4
     * gives 0 and position 2 gives 1.
     */
    private int toRealPosition(int position) {
        if (!config.infiniteLoop) {
            return position;
        }
        if (position == 0) {
            return pageCount - 1;
        } else if (position == pageCount + 1) {
            return 0;
        } else {
            return position - 1;
        }
    }

    private void addIndicators(Context context) {
        // Nothing is added when there are no pages or the start index is past the end, since the
        // start dot would then fall outside the array.
        if (0 == pageCount || null == context || config.startIndex >= pageCount) {
            return;
        }

        LinearLayout indicatorLayout = new LinearLayout(context);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Overlay puts the dots over the pager's bottom edge. Otherwise they go below the pager
        // when the layout has a set height (not -1) and this view is shorter than the root height,
        // and at the parent's bottom in all other cases.
        if (config.overlayIndicators) {
            params.addRule(RelativeLayout.ALIGN_BOTTOM, pagerId);
        } else {
            float hLayout = layout.height;
            if (hLayout != -1 && getHeight() < FlowViewUtils.getRootHeight(context, 0)) {
                params.addRule(RelativeLayout.BELOW, pagerId);
            } else {
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
        }
        indicatorLayout.setLayoutParams(params);
        indicatorLayout.setPadding(
                0,
                (int) FlowViewUtils.dpToPx(config.indicatorPaddingTop),
                0,
                (int) FlowViewUtils.dpToPx(config.indicatorPaddingBottom)
        );
        indicatorLayout.setGravity(Gravity.CENTER);

        indicators = new ImageView[pageCount];

        for (int i=0; i<pageCount; i++) {
            indicators[i] = new ImageView(context);
            indicators[i].setLayoutParams(
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    )
            );

            if (i == config.startIndex) {
                styleIndicator(i, config.activeIndicatorSize, context, config.activeIndicatorColor);
            } else {
                styleIndicator(i,  config.inactiveIndicatorSize, context, config.inactiveIndicatorColor);
            }

            final int pageIndex = i;
            indicators[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a dot scrolls to that page with animation; in loop mode the index is
                    // offset by one to skip the leading copy.
                    pager.setCurrentItem(config.infiniteLoop ? pageIndex + 1 : pageIndex, true);
                }
            });

            indicatorLayout.addView(indicators[i]);
        }
        if (null != navView) {
            navView.addView(indicatorLayout);
        } else {
            this.addView(indicatorLayout);
        }
    }

    private void updateIndicators(int currentIndex, int lastIndex, Context context) {
        // Positions past the last dot are ignored and leave scrolling set; it is cleared only
        // after both dots are restyled.
        if (null == context || currentIndex >= pageCount) {
            return;
        }

        styleIndicator(currentIndex, config.activeIndicatorSize, context, config.activeIndicatorColor);

        styleIndicator(lastIndex, config.inactiveIndicatorSize, context, config.inactiveIndicatorColor);
        scrolling = false;
    }

    /**
     * An invalid hex colour falls back to the untinted indicator drawable. Size is in dp. Every
     * dot except the first gets indicatorSpacing as its left margin, so gaps appear only between
     * dots.
     */
    private void styleIndicator(int index, int size, Context context, String hex) {
        if (StyleHelper.isValidHexColor(hex)) {
            indicators[index].setImageDrawable(
                    StyleHelper.tintDrawable(
                            context,
                            R.drawable.plotline_carousel_indicator,
                            Color.parseColor(hex)
                    )
            );
        } else {
            indicators[index].setImageDrawable(
                    ResourcesCompat.getDrawable(
                            context.getResources(),
                            R.drawable.plotline_carousel_indicator,
                            context.getTheme()
                    )
            );
        }

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) indicators[index].getLayoutParams();

        params.height = (int) FlowViewUtils.dpToPx(size);
        params.width = (int) FlowViewUtils.dpToPx(size);

        int padding = (int) FlowViewUtils.dpToPx(config.indicatorSpacing);

        if (index == 0) {
            params.setMargins(0, 0, 0, 0);
        } else {
            params.setMargins(padding, 0, 0, 0);
        }
        indicators[index].setLayoutParams(params);
    }

    /**
     * Off the screen the carousel stops scrolling by itself; back on it, the auto-scroll starts
     * again.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (null != handler) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAutoScroll();
    }

    /**
     * Re-arms a single delayed step, with autoScrollInterval in milliseconds as postDelayed
     * expects. Any pending runnable is removed before a new one is posted, so calls from page
     * callbacks never stack timers. In loop mode the step just advances and the settle handler
     * jumps back from the trailing copy. Otherwise it wraps around, for example from page 2 of 3
     * to page 0.
     */
    private void startAutoScroll() {
        try {
            if (!config.autoScroll) {
                return;
            }
            if (config.autoScrollInterval <= 0) {
                return;
            }
            if (null == handler) {
                handler = new Handler();
            }

            if (null != autoScrollRunnable) {
                handler.removeCallbacks(autoScrollRunnable);
            }

            autoScrollRunnable = () -> {
                int nextItem = pager.getCurrentItem();

                if (config.infiniteLoop) {
                    nextItem += 1;
                } else {
                    nextItem = (nextItem + 1) % pageCount;
                }
                pager.setCurrentItem(nextItem, true);
            };

            handler.postDelayed(autoScrollRunnable, config.autoScrollInterval);
        } catch (Exception ex) {
            DebugHelper.logException(ex);
        }
    }
}
