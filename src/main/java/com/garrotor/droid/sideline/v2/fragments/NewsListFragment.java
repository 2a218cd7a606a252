/*
 * Shows a section's stories in a 12-span RecyclerView grid whose rows follow the section's
 * LayoutSpecs. refreshView calls assignRows, which maps each list position to its spec row (null
 * for the closing load-more, no-more and search-online positions); the span lookup,
 * getItemViewType and StoryHolder.bind all read that mapping, so it has to be rebuilt before the
 * adapter is notified. Each story row is sized from its spec, filled with title, date and image,
 * and styled through the FlexibleUiHandler. Clicks go to loadMoreData for the load-more row and to
 * onNewsItemClick for the others, except the no-more row, which gets no listener.
 */
package com.garrotor.droid.sideline.v2.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.MediaItem;
import com.garrotor.droid.sideline.R;
import com.garrotor.droid.sideline.common.Logger;
import com.garrotor.droid.sideline.common.StaticTextView;
import com.garrotor.droid.sideline.data.ImageLoadListener;
import com.garrotor.droid.sideline.data.ImageLoader;
import com.garrotor.droid.sideline.managers.SettingsManager;
import com.garrotor.droid.sideline.v2.NavigationActivity;
import com.garrotor.droid.sideline.v2.VerveApplication;
import com.garrotor.droid.sideline.v2.VerveUtils;
import com.garrotor.droid.sideline.v2.flexibleui.CSSElement;
import com.garrotor.droid.sideline.v2.flexibleui.FlexibleUiHandler;
import com.garrotor.droid.sideline.v2.flexibleui.LayoutSpecs;
import com.garrotor.droid.sideline.v2.flexibleui.cssviews.CssFrameLayout;
import com.garrotor.droid.sideline.v2.flexibleui.cssviews.CssImageView;
import com.garrotor.droid.sideline.v2.flexibleui.cssviews.CssLinearLayout;
import com.garrotor.droid.sideline.v2.flexibleui.cssviews.CssRelativeLayout;
import com.garrotor.droid.sideline.v2.flexibleui.cssviews.CssTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A section's story list. Stories fill the rows of the section's LayoutSpecs (e.g. "1 16:8
 * title-over-photo, 1 120px thumbnail-on-right repeat"), styled by the FlexibleUiHandler; a
 * load-more, no-more or search-online row ends the list.
 */
public class NewsListFragment extends NewsFragment {

    /** Divisible by every row's cell count (1, 2, 3, 4, 6). */
    private static final int SPAN_COUNT = 12;

    /**
     * Story rows use one of the first two types; the other three mark the closing rows, which show
     * a single styled text.
     */
    private static final int TYPE_THUMBNAIL = 0;
    private static final int TYPE_PHOTO = 1;
    private static final int TYPE_LOAD_MORE = 2;
    private static final int TYPE_NO_MORE = 3;
    private static final int TYPE_SEARCH_MORE = 4;

    private RecyclerView recyclerView;
    private CssTextView emptyText;
    private final NewsAdapter adapter = new NewsAdapter();
    /**
     * Read once per view creation; assignRows takes every story's row from it.
     */
    private LayoutSpecs layoutSpecs;
    /** The LayoutSpecs row of each list position (null for the closing rows). */
    private final List<LayoutSpecs.Row> positionRows = new ArrayList<>();

    @Override
    public View onVCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onVCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.news_list_fragment, container, false);
        progressContainer = view.findViewById(R.id.progressContainer);
        contentContainer = view.findViewById(R.id.contentContainer);
        emptyText = (CssTextView) view.findViewById(R.id.emptyText);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerViewNews);

        // Must be set before any refreshView, since assignRows calls getRow on it.
        layoutSpecs = getLayoutSpecs();
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), SPAN_COUNT);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // A story in a row of count 3 spans 12 / 3 = 4 columns, so three fit side by side.
                // Positions not yet assigned or holding a closing row take the full 12.
                LayoutSpecs.Row row = position < positionRows.size() ? positionRows.get(position) : null;
                return row == null ? SPAN_COUNT : SPAN_COUNT / row.count;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        getFlexibleUiHandler().applySection(recyclerView, emptyText, displayBlock);
        return view;
    }

    private FlexibleUiHandler getFlexibleUiHandler() {
        return VerveApplication.getInstance().getFlexibleUiHandler();
    }

    /**
     * The section's layout from the stylesheet; the default one when no stylesheet is loaded.
     */
    private LayoutSpecs getLayoutSpecs() {
        FlexibleUiHandler handler = getFlexibleUiHandler();
        LayoutSpecs specs = null;
        // Both a stylesheet and a current pattern handler are needed; if either is missing, or
        // setCurrentSection returns null, the default specs are used.
        if (handler.getStyleSheet() != null && handler.getCurrentPatternViewsHandler() != null) {
            specs = handler.switchPatternViewsHandler(displayBlock.getName()).setCurrentSection(displayBlock);
        }
        return specs != null ? specs : LayoutSpecs.defaultSpecs();
    }

    /**
     * Gives each story the row it falls in: row i of the specs holds that row's count of stories.
     */
    private void assignRows() {
        // Rebuilt from scratch, so positionRows ends with exactly one entry per item in
        // contentItems.
        positionRows.clear();
        int rowIndex = 0;
        int inRow = 0;
        for (int position = 0; position < contentItems.size(); position++) {
            // Closing rows get null and advance neither counter, so they take no place in any spec
            // row.
            if (isLoadMoreItem(position) || isNoMoreItem(position) || isSearchOnlineItem(position)) {
                positionRows.add(null);
                continue;
            }
            LayoutSpecs.Row row = layoutSpecs.getRow(rowIndex);
            positionRows.add(row);
            // Example with specs "1 photo, 2 thumbnail": position 0 fills row 0 and moves on;
            // positions 1 and 2 both get row 1; position 3 asks getRow(2).
            if (++inRow == row.count) {
                rowIndex++;
                inRow = 0;
            }
        }
    }

    @Override
    public void refreshView() {
        // Rows are assigned before the notify, so the rebinding that follows reads the new
        // mapping.
        assignRows();
        adapter.notifyDataSetChanged();
        // The empty text shows only when there are no items at all, closing rows included.
        emptyText.setVisibility(contentItems.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public View getViewForTouchInteraction() {
        return recyclerView;
    }

    @Override
    protected void onDataFailed() {
        Logger.logWarning("No stories for block: " + displayBlock.getName());
    }

    @Override
    protected void onDataReceived() {
        Logger.logDebug(contentItems.size() + " rows for block: " + displayBlock.getName());
    }

    @Override
    protected void reportPageView() {
        // Highlighted content reports no breaking news block; otherwise the hosting activity is
        // cast to NavigationActivity to ask for the visible one.
        DisplayBlock breaking = isHighlightedContent ? null
                : ((NavigationActivity) getActivity()).getVisibleBreakingNewsBarDisplayBlock();
        VerveApplication.getInstance().getCAPI().reportPageview(displayBlock, null, false, breaking,
                SettingsManager.getInstance().getCategoryLayoutMode());
    }

    @Override
    protected void setOffsets(int value) {
        // Only the top padding takes the offset; the other three sides keep their values.
        recyclerView.setPadding(recyclerView.getPaddingLeft(), value, recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());
    }

    /**
     * The row's image: the story's first media item (its thumbnail when it has one).
     */
    private static String imageUrl(ContentItem item) {
        // Returns null when the story has no media, which hides the image in bind.
        if (item.getMediaItems() == null || item.getMediaItems().isEmpty()) {
            return null;
        }
        MediaItem media = item.getMediaItems().get(0);
        // Prefers the first media item's thumbnail URL and falls back to its full URL.
        return media.getThumbnailUrl() != null ? media.getThumbnailUrl() : media.getUrl();
    }

    private static boolean isPhotoPattern(String pattern) {
        // These three patterns use the photo layout; any other pattern, null included, gives the
        // thumbnail layout.
        return "title-over-photo".equals(pattern) || "title-below-photo".equals(pattern) || "photo-only".equals(pattern);
    }

    private class NewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            // Zero while contentItems is still null.
            return contentItems != null ? contentItems.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // The closing checks come first because positionRows holds null at those positions,
            // and the pattern lookup below would fail on it.
            if (isLoadMoreItem(position)) {
                return TYPE_LOAD_MORE;
            } else if (isNoMoreItem(position)) {
                return TYPE_NO_MORE;
            } else if (isSearchOnlineItem(position)) {
                return TYPE_SEARCH_MORE;
            }
            return isPhotoPattern(positionRows.get(position).pattern) ? TYPE_PHOTO : TYPE_THUMBNAIL;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == TYPE_THUMBNAIL || viewType == TYPE_PHOTO) {
                return new StoryHolder(inflater.inflate(viewType == TYPE_PHOTO ? R.layout.news_list_photo_item
                        : R.layout.news_list_item, parent, false));
            }
            // Every closing type shares one inflated text view; only its string differs.
            CssTextView info = (CssTextView) inflater.inflate(R.layout.news_list_info_item, parent, false);
            info.setText(viewType == TYPE_LOAD_MORE ? R.string.load_more
                    : viewType == TYPE_NO_MORE ? R.string.no_more_items : R.string.search_online);
            // Without a stylesheet the info rules passed are null.
            info.applyCSSRules(getFlexibleUiHandler().getStyleSheet() != null ? getFlexibleUiHandler().getInfoItemRules() : null);
            return new RecyclerView.ViewHolder(info) { };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            if (type == TYPE_THUMBNAIL || type == TYPE_PHOTO) {
                ((StoryHolder) holder).bind(contentItems.get(position), positionRows.get(position));
            }
            // The no-more row gets a null listener, which also clears any listener left by an
            // earlier binding of this holder.
            holder.itemView.setOnClickListener(type == TYPE_NO_MORE ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time because the holder may have moved since
                    // binding; NO_POSITION means it is no longer in the adapter.
                    int pos = holder.getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) {
                        return;
                    }
                    if (isLoadMoreItem(pos)) {
                        loadMoreData();
                    } else {
                        onNewsItemClick(pos);
                    }
                }
            });
        }
    }

    private class StoryHolder extends RecyclerView.ViewHolder {
        final CssRelativeLayout cell;
        final StaticTextView title;
        final CssTextView date;
        final CssImageView thumbnail;
        final CssFrameLayout imageBox;
        final CssLinearLayout titleDateHolder;
        /**
         * The URL last requested for this holder, checked when a load finishes so a late image is
         * not shown on a rebound row.
         */
        String imageUrl;

        StoryHolder(View view) {
            super(view);
            cell = (CssRelativeLayout) view;
            title = (StaticTextView) view.findViewById(R.id.collectionTitle);
            date = (CssTextView) view.findViewById(R.id.collectionDate);
            thumbnail = (CssImageView) view.findViewById(R.id.collectionThumbnail);
            imageBox = (CssFrameLayout) view.findViewById(R.id.collectionImageBox);
            titleDateHolder = (CssLinearLayout) view.findViewById(R.id.collectionTitleDateHolder);
        }

        void bind(ContentItem item, LayoutSpecs.Row row) {
            // The height is set before styling so the cell is sized for its row on every rebind.
            sizeCell(row);
            cell.setElement(CSSElement.createWithClass("view", row.pattern));
            title.setText(item.getTitle());
            boolean showDate = showNewsPubDate && item.getPubDate() != null;
            date.setVisibility(showDate ? View.VISIBLE : View.GONE);
            if (showDate) {
                date.setText(DateUtils.getRelativeTimeSpanString(item.getPubDate().getTime()));
            }
            imageUrl = imageUrl(item);
            // Clears the previous story's image so it does not stay visible while the new one
            // loads.
            thumbnail.setImageDrawable(null);
            // The image box wraps the thumbnail when the layout has one; either way the image
            // hides when there is no URL.
            View image = imageBox != null ? imageBox : thumbnail;
            image.setVisibility(imageUrl != null ? View.VISIBLE : View.GONE);
            if (imageUrl != null) {
                loadImage();
            }
            FlexibleUiHandler ui = getFlexibleUiHandler();
            // Only a layout with a title-date holder takes the photo styling; the others are
            // styled text-only or thumbnail depending on the image.
            if (titleDateHolder != null) {
                // Below the photo or over it; photo-only shows no text.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleDateHolder.getLayoutParams();
                boolean below = "title-below-photo".equals(row.pattern);
                // A rule value of 0 removes ALIGN_PARENT_BOTTOM, so below-photo text is not pinned
                // to the cell bottom; the other photo patterns are pinned.
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, below ? 0 : RelativeLayout.TRUE);
                titleDateHolder.setVisibility("photo-only".equals(row.pattern) ? View.GONE : View.VISIBLE);
                if ("photo-only".equals(row.pattern)) {
                    ui.applyOnlyPhoto(cell, thumbnail, null, null);
                } else {
                    ui.applyTitlePhotoBase(cell, title, date, thumbnail, null, null, titleDateHolder);
                }
            } else if (imageUrl == null) {
                ui.applyTextOnly(cell, title, date);
            } else {
                ui.applyThumbnailBase(cell, title, date, thumbnail, null, null, imageBox);
            }
            // With a stylesheet the badge is named after the highlight block, else the partner.
            if (ui.getStyleSheet() != null) {
                ui.applyCornerBadge(titleDateHolder != null ? titleDateHolder : imageBox, item);
            } else {
                applyCornerBadge(item, cell);
            }
        }

        /** Row height: its px height in dp, or the cell width by the row's aspect ratio. */
        private void sizeCell(LayoutSpecs.Row row) {
            // Before the list has been laid out its width is 0, so the screen width is used.
            int width = recyclerView.getWidth() > 0 ? recyclerView.getWidth()
                    : getResources().getDisplayMetrics().widthPixels;
            // A fixed height is in dp and converted to pixels. Otherwise, for width 1080, count 2
            // and aspect 16:8: 1080 / 2 = 540, × 8 = 4320, / 16 = 270 px. The division by count
            // comes first, in integer arithmetic.
            int height = row.height > 0 ? VerveUtils.pixFromDip(row.height, getActivity())
                    : width / row.count * row.aspectHeight / row.aspectWidth;
            ViewGroup.LayoutParams params = cell.getLayoutParams();
            params.height = height;
            cell.setLayoutParams(params);
        }

        private void loadImage() {
            // Before the first layout the size is unknown: -1 loads the image unbounded.
            int width = thumbnail.getWidth() > 0 ? thumbnail.getWidth() : -1;
            // The load is started from bind, so the sizes are those of the thumbnail at that
            // moment.
            int height = thumbnail.getHeight() > 0 ? thumbnail.getHeight() : -1;
            ImageLoader.getInstance(itemView.getContext()).load(imageUrl, width, height,
                    new ImageLoadListener() {
                        @Override
                        public void onImageLoaded(String url, Drawable drawable) {
                            // The row may have been rebound to another story meanwhile.
                            if (url.equals(imageUrl)) {
                                thumbnail.setImageDrawable(drawable);
                            }
                        }

                        @Override
                        public void onImageLoadFailed(String url, Throwable t) {
                            // A failure only logs; the thumbnail stays cleared.
                            Logger.logWarning("Image not loaded: " + url, t);
                        }
                    });
        }
    }
}
