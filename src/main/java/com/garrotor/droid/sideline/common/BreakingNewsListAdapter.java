/*
 * Feeds breaking news rows to a RecyclerView, with layout and filtering chosen by a display type
 * (CLASSIC, TICKER or STACKED) and an orientation that are read once when the adapter is built.
 * setItems keeps the raw block list in content and derives the shown rows in dataList. STACKED
 * merges the unseen, titled items of the first block into the current rows, while TICKER and
 * CLASSIC reduce everything to the single newest titled item. onBindViewHolder styles each row
 * from its item's annotate object, and one shared listener opens a detail pager or a browser on
 * tap and records dismissals in SettingsManager on close. Closing plays a fade-and-shrink
 * animation that removes the row from dataList, and onChange lets the owner react after setItems
 * and after each close.
 */
package com.garrotor.droid.sideline.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.sideline.R;
import com.garrotor.droid.sideline.ads.VerveAdUtils;
import com.garrotor.droid.sideline.managers.ContentApiManager;
import com.garrotor.droid.sideline.managers.SettingsManager;
import com.garrotor.droid.sideline.v2.BrowserActivity;
import com.garrotor.droid.sideline.v2.DetailsActivity;
import com.garrotor.droid.sideline.v2.VerveApplication;
import com.garrotor.droid.sideline.v2.VerveUtils;
import com.garrotor.droid.sideline.v2.flexibleui.CSSElement;
import com.garrotor.droid.sideline.v2.flexibleui.ColorHelper;
import com.garrotor.droid.sideline.v2.flexibleui.cssviews.CssLinearLayout;
import com.garrotor.droid.sideline.v2.flexibleui.cssviews.CssRelativeLayout;
import com.garrotor.droid.sideline.v2.flexibleui.cssviews.CssTextView;
import com.garrotor.droid.sideline.v2.flexibleui.viewholders.ripple.RippleHelper;
import com.garrotor.droid.sideline.v2.flexibleui.viewholders.ripple.RoundRectangleDrawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for presenting breaking news items
 *
 */
public class BreakingNewsListAdapter extends RecyclerView.Adapter<BreakingNewsListAdapter.BreakingNewsViewHolder> {
    // Constants
    private final String DEFAULT_BLOCK_TEXT = "BREAKING NEWS";
    /**
     * Block names longer than this many characters are cut in onBindViewHolder to 39 characters
     * plus an ellipsis, so a shown name is at most 42 characters long.
     */
    private final int MAX_BLOCK_LENGTH = 40;

    /**
     * Display settings are read from VerveUtils once per adapter instance, before the constructor
     * body runs, so a later change is picked up only by an adapter created afterwards.
     */
    private final VerveUtils.BreakingNewsDisplayOrientation DISPLAY_ORIENTATION = VerveUtils.getBreakingNewsDisplayStyle();
    private final VerveUtils.BreakingNewsDisplayType DISPLAY_TYPE = VerveUtils.getBreakingNewsDisplayType();
    /**
     * When false, every holder hides its close button.
     */
    private final boolean showXButton = VerveUtils.breakingNewsAllowClose();

    // Inner members
    private List<ContentApiManager.BreakingContent> content;
    /**
     * Shared by every holder; it is built in the constructor, so it exists before
     * onCreateViewHolder can run.
     */
    private IViewHolderClick onItemClickListener;
    /**
     * Rows actually shown, one DataHolder per position. getItemCount and all click handlers index
     * into it; it is filled by setItems and shrunk by the close animation callback.
     */
    private ArrayList<DataHolder> dataList;
    private EventLogger eventLogger;
    /**
     * Invoked at the end of every setItems call and after each close that has a valid position.
     */
    private OnChange onChange;
    /**
     * Adapter-level context, used by holders to read screen metrics and by the click listener to
     * start activities.
     */
    private Context context;

    /**
     * Receiver for item clicks
     */
    public interface IViewHolderClick {
        /**
         * Receives the adapter position of a tapped row.
         */
        void onClick(int pos);
        /**
         * Called right after the close animation is started, while the closed row is still in
         * dataList.
         */
        void onCloseClick(int position);
    }

    /**
     * Custom ViewHolder for breaking news data
     */
    public class BreakingNewsViewHolder extends RecyclerView.ViewHolder {
        /**
         * Stays null except in horizontal STACKED or TICKER layouts, where onBindViewHolder paints
         * it with the block color.
         */
        protected CssRelativeLayout backgroundView = null;
        protected IViewHolderClick listener;
        protected CssRelativeLayout rootView;
        /**
         * Only set for CLASSIC rows; null otherwise.
         */
        protected CssLinearLayout layoutDivider = null;
        protected CssTextView blockName;
        protected CssTextView newsTitle;
        protected ImageView closeImage;
        protected ImageView arrowImage;

        public CssRelativeLayout getRootView() {
            return rootView;

        }

        public CssLinearLayout getLayoutDivider() {
            return layoutDivider;
        }

        public CssTextView getBlockName() {
            return blockName;
        }

        public CssTextView getNewsTitle() {
            return newsTitle;
        }

        /**
         * Finds and styles the row views for the adapter's display type and wires tap and close
         * handling. It reads the adapter's context field, which the adapter constructor sets
         * before any holder can be created.
         */
        public BreakingNewsViewHolder(View v, final IViewHolderClick listener) {
            super(v);
            this.listener = listener;
            rootView = (CssRelativeLayout) v.findViewById(R.id.rootView);

            // TICKER rows get zero margins on all four sides. The cast relies on rootView carrying
            // the params the RecyclerView parent gave the inflated row.
            if(DISPLAY_TYPE.equals(VerveUtils.BreakingNewsDisplayType.TICKER)){
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) rootView.getLayoutParams();
                params.setMargins(0,0,0,0);

                rootView.setLayoutParams(params);
            }

            // In horizontal layouts the colored block-name panel takes a quarter of the screen
            // width at full row height, e.g. 1080 px wide gives 270 px. The new RelativeLayout
            // params replace whatever sizing and rules the layout file gave it.
            if((DISPLAY_TYPE.equals(VerveUtils.BreakingNewsDisplayType.STACKED) || DISPLAY_TYPE.equals(VerveUtils.BreakingNewsDisplayType.TICKER)) && DISPLAY_ORIENTATION.equals(VerveUtils.BreakingNewsDisplayOrientation.HORIZONTAL)){
                DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
                final int maxBlockBackgroundWidth = (displaymetrics.widthPixels / 4);
                backgroundView = (CssRelativeLayout) v.findViewById(R.id.backgroundLayout);
                backgroundView.setLayoutParams(new RelativeLayout.LayoutParams(maxBlockBackgroundWidth, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            blockName = (CssTextView) v.findViewById(R.id.textViewBlockName);
            newsTitle = (CssTextView) v.findViewById(R.id.textViewNewsTitle);
            closeImage = (ImageView) v.findViewById(R.id.buttonClose);
            arrowImage = (ImageView) v.findViewById(R.id.imageArrow);

            // Only the CLASSIC layout is looked up for the divider; other types leave
            // layoutDivider null.
            if (DISPLAY_TYPE.equals(VerveUtils.BreakingNewsDisplayType.CLASSIC)) {
                layoutDivider = (CssLinearLayout) v.findViewById(R.id.layoutDevider);
                layoutDivider.setElement(CSSElement.createWithClass("view", "separator"));

                // A TextView has to be selected for a marquee to scroll, should the layout request
                // one.
                newsTitle.setSelected(true);
            } else {
                // Other types get a flat default background that turns opaque grey (125,125,125)
                // while pressed, with a ripple of the same grey on rootView.
                RoundRectangleDrawable normalState = new RoundRectangleDrawable(v.getContext().getResources().getColor(R.color.breaking_news_default_background_stacked), 0, 0, 0);
                RoundRectangleDrawable pressedDrawable = new RoundRectangleDrawable(Color.argb(255, 125, 125, 125), 0, 0, 0);

                RippleHelper.applyRipple(normalState, pressedDrawable, null, Color.argb(255, 125, 125, 125), rootView);
            }

            rootView.setElement(CSSElement.createWithClass("view", "breaking-news"));
            blockName.setElement(CSSElement.createWithClass("view", "section-title"));
            newsTitle.setElement(CSSElement.createWithClass("view", "title"));

            // A freshly inflated row is not shown yet, so its intro plays once it is attached.
            v.post(new Runnable() {
                @Override
                public void run() {
                    AnimationBuilder.playAnimationIn(v);
                }
            });

            // The button is hidden rather than removed, so its listener below stays attached but
            // cannot be reached.
            if (!showXButton) {
                closeImage.setVisibility(View.GONE);
            }

            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition returns NO_POSITION (-1) while the row is being removed
                    // or laid out again, so such taps are dropped.
                    final int position = getAdapterPosition();
                    if (position > RecyclerView.NO_POSITION && listener != null) {
                        listener.onClick(position);
                    }
                }
            });

            closeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row removes itself from dataList in the animation callback. A row that
                    // was not last at click time is removed when the animation starts; the last
                    // row is removed only when it ends. If the row is not shown, playAnimationOut
                    // does nothing and the row stays.
                    AnimationBuilder.playAnimationOut(itemView, new AnimationBuilder.AnimationFinished() {
                        @Override
                        public void onAnimationFinished() {
                            // The position is read again here because the callback runs on a later
                            // frame, when other removals may have shifted this row.
                            int position = getAdapterPosition();
                            if (position > RecyclerView.NO_POSITION) {
                                dataList.remove(position);
                                notifyItemRemoved(position);
                            }
                        }
                    }, getAdapterPosition() == getItemCount()-1);

                    // startAnimation only schedules the set, so this runs before the removal
                    // callback, and onCloseClick can still read the closed item at this position
                    // in dataList.
                    if (listener != null && getAdapterPosition() > RecyclerView.NO_POSITION) {
                        listener.onCloseClick(getAdapterPosition());
                    }
                }
            });
        }
    }

    /**
     * Callback for changes
     */
    public interface OnChange {
        /**
         * Lets the owner react after setItems or a recorded close.
         */
        void onChange();
    }

    /**
     * Constructor
     * @param context Context
     * @param onChange onChange callback for refresh
     */
    public BreakingNewsListAdapter(Context context, OnChange onChange) {
        // One listener serves every holder and reads dataList and content at tap time, so it sees
        // the latest setItems result.
        onItemClickListener = new IViewHolderClick() {
            @Override
            public void onClick(int position) {
                if(position != RecyclerView.NO_POSITION){
                    final DisplayBlock displayBlock = dataList.get(position).getDisplayBlock();
                    final ContentItem contentItem = dataList.get(position).getContentItem();

                    if(displayBlock != null && contentItem != null){
                        // Items with a body open in DetailsActivity, items with only a link open
                        // in BrowserActivity, and items with neither do nothing.
                        if (hasContentItemBody(contentItem)) {
                            // The pager list starts with the tapped item, then adds every other
                            // item in content that has a body and is not marked seen in the list,
                            // in block order. For example, tapping B when content holds A, B and
                            // C, and C has no body, gives B, A.
                            List<ContentItem> contentItems = new ArrayList<>();
                            contentItems.add(contentItem);
                            for(ContentApiManager.BreakingContent breakingContent : content){
                                for(ContentItem item : breakingContent.getContentItems()){
                                    if(!item.equals(contentItem) && hasContentItemBody(item)
                                            && !SettingsManager.getInstance().isContentItemMarkedAsSeenInList(item)){
                                        contentItems.add(item);
                                    }
                                }
                            }


                            // Index 0 opens the tapped item first.
                            Intent intent = DetailsActivity.createIntent(displayBlock, contentItems, 0, BreakingNewsListAdapter.this.context);
                            context.startActivity(intent);
                            // The tap is reported only when an activity was started.
                            VerveApplication.getInstance().getCAPI().reportTappingBreakingNewsBar(displayBlock, contentItem);

                        } else if (hasContentItemLink(contentItem)) {

                            // Passes the block name and the item link; the item has no body here.
                            Intent intent = BrowserActivity.createIntent(displayBlock.getName(), contentItem.getLink(), context);
                            context.startActivity(intent);
                            VerveApplication.getInstance().getCAPI().reportTappingBreakingNewsBar(displayBlock, contentItem);

                        }
                    }

                }
            }

            @Override
            public void onCloseClick(int position) {
                // NO_POSITION only logs; nothing is marked and onChange is not called.
                if (position == RecyclerView.NO_POSITION) {
                    Logger.logDebug("Clicked on LayoutPass!");
                } else {
                    // STACKED uses the per-list seen flag, which setItems and the detail pager
                    // check. TICKER and CLASSIC use the general seen flag, which setItems checks
                    // for the newest item.
                    switch (DISPLAY_TYPE) {
                        case STACKED:
                            SettingsManager.getInstance().markContentItemAsSeenInList(dataList.get(position).getContentItem());
                            break;
                        case TICKER:
                        case CLASSIC:
                            SettingsManager.getInstance().markContentItemAsSeen(dataList.get(position).getContentItem());
                            break;
                    }

                    // The owner is told after the flag is stored, so a refresh that calls setItems
                    // again already skips this item.
                    if (BreakingNewsListAdapter.this.onChange != null) {
                        BreakingNewsListAdapter.this.onChange.onChange();
                    }
                }
            }
        };

        this.context = context;
        this.content = new ArrayList<>();
        this.dataList = new ArrayList<>();
        this.onChange = onChange;
        // Logs the display settings once per adapter.
        this.eventLogger = VerveApplication.getInstance().getEventLogger();
        this.eventLogger.logDebugConfig("BreakingNewsListAdapter", "DISPLAY_ORIENTATION: " + DISPLAY_ORIENTATION.name() + ", DISPLAY_TYPE: " + DISPLAY_TYPE.name() + ", showXButton: " + showXButton);
    }

    /**
     * Inflate layout for every element in list
     * @param parent Adapter's ViewGroup
     * @param typeView Type of view
     * @return instance of BreakingNewsViewHolder
     */
    @Override
    public BreakingNewsViewHolder onCreateViewHolder(ViewGroup parent, int typeView) {
        View view = null;

        // CLASSIC uses the ticker layout whatever the orientation; TICKER and STACKED pick the
        // horizontal or vertical layout by orientation.
        if (DISPLAY_TYPE.equals(VerveUtils.BreakingNewsDisplayType.CLASSIC)) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.breaking_news_ticker, parent, false);
        } else if (DISPLAY_TYPE.equals(VerveUtils.BreakingNewsDisplayType.TICKER) || DISPLAY_TYPE.equals(VerveUtils.BreakingNewsDisplayType.STACKED)) {
            if(DISPLAY_ORIENTATION.equals(VerveUtils.BreakingNewsDisplayOrientation.HORIZONTAL)){
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.breaking_news_horizontal, parent, false);
            } else if(DISPLAY_ORIENTATION.equals(VerveUtils.BreakingNewsDisplayOrientation.VERTICAL)){
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.breaking_news_vertical, parent, false);
            }
        }

        return new BreakingNewsViewHolder(view, onItemClickListener);
    }

    /**
     * Bind each item on list
     * @param holder Instance for elements on list
     * @param position specific position
     */
    @Override
    public void onBindViewHolder(BreakingNewsViewHolder holder, int position) {

        DataHolder dataHolder = dataList.get(position);

        // A row missing its block or item is logged and left unbound, so the view keeps whatever
        // it showed before.
        if(dataHolder.getDisplayBlock() == null || dataHolder.getContentItem() == null){
            eventLogger.logWarningContent("BreakingNewsListAdapter-onBindViewHolder", "Breaking news item error. Problematic item will not be shown!");
            return;
        }

        // Both the accent color and the block label come from the item's annotate object, not from
        // the display block.
        String color = VerveAdUtils.extractColorValue(dataHolder.getContentItem().getAdCelAnnotateObject());
        String blockName = VerveAdUtils.extractCategoryValue(dataHolder.getContentItem().getAdCelAnnotateObject());

        if (blockName != null) {
            // Html.fromHtml strips markup and decodes entities, so only the visible text is
            // measured and shown.
            blockName = Html.fromHtml(blockName).toString();

            // Longer names keep 39 characters plus three dots; a 50-character name becomes 42
            // characters.
            if (blockName.length() > MAX_BLOCK_LENGTH) {
                blockName = blockName.substring(0, MAX_BLOCK_LENGTH-1);
                blockName += "...";
            }
        }

        // Red is used when no color is given or when ColorHelper falls back.
        int colorInt = Color.RED;

        if (!TextUtils.isEmpty(color)) {
            // Values without a leading '#' get one before parsing; for example, FF8800 becomes
            // #FF8800, seven characters, and is parsed with red as the fallback.
            if (!color.startsWith("#")) {
                color = "#" + color;
            }

            colorInt = ColorHelper.getColor(color, Color.RED);
            // This check runs after the prefix is added, so a five-digit value such as 12345
            // becomes #12345, six characters, and is forced to red whatever ColorHelper returned.
            if(color.length()==6){
                colorInt = Color.RED;
            }
        }

        if (!TextUtils.isEmpty(blockName)) {
            holder.blockName.setText(blockName.toUpperCase());
        } else {
            holder.blockName.setText(DEFAULT_BLOCK_TEXT);
        }

        // The arrow shows only when a tap would open something, matching the body and link checks
        // in the click listener.
        if (!hasContentItemBody(dataHolder.getContentItem()) && !hasContentItemLink(dataHolder.getContentItem())) {
            holder.arrowImage.setVisibility(View.GONE);
        } else {
            holder.arrowImage.setVisibility(View.VISIBLE);
        }

        String newsTitle = dataHolder.getContentItem().getTitle();

        // An empty title leaves the text view as it was.
        if (!TextUtils.isEmpty(newsTitle)) {
            holder.newsTitle.setText(newsTitle);
        }

        // Horizontal rows paint the block panel, which the holder constructor sets under this same
        // condition, and pick white or black label text for contrast via isColorDark.
        if((DISPLAY_TYPE.equals(VerveUtils.BreakingNewsDisplayType.STACKED) || DISPLAY_TYPE.equals(VerveUtils.BreakingNewsDisplayType.TICKER)) && DISPLAY_ORIENTATION.equals(VerveUtils.BreakingNewsDisplayOrientation.HORIZONTAL)){
            holder.backgroundView.setBackgroundColor(colorInt);

            if(VerveUtils.isColorDark(colorInt)){
                holder.blockName.setTextColor(Color.WHITE);
            } else {
                holder.blockName.setTextColor(Color.BLACK);
            }

        } else if((DISPLAY_TYPE.equals(VerveUtils.BreakingNewsDisplayType.STACKED) || DISPLAY_TYPE.equals(VerveUtils.BreakingNewsDisplayType.TICKER)) && DISPLAY_ORIENTATION.equals(VerveUtils.BreakingNewsDisplayOrientation.VERTICAL)){
            // Vertical rows color only the label text.
            holder.blockName.setTextColor(colorInt);
        } else if (DISPLAY_TYPE.equals(VerveUtils.BreakingNewsDisplayType.CLASSIC)) {
            // CLASSIC puts the label one word per line, overriding the text set above; for
            // example, BREAKING NEWS becomes BREAKING and NEWS on two lines.
            if (!TextUtils.isEmpty(blockName)) {
                holder.blockName.setText(blockName.replace(" ", "\n").toUpperCase());
            } else {
                holder.blockName.setText(DEFAULT_BLOCK_TEXT.replace(" ", "\n").toUpperCase());
            }
        }

        // Runs last, so the flexible UI handler gets the holder with all text and colors already
        // set.
        VerveApplication.getInstance().getFlexibleUiHandler().applyBreakingNews(holder);
    }

    /***
     * Returns a number of array size
     * @return array size
     */
    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /***
     * Returns the list of ContentApiManager.BreakingContent
     * @return list of ContentApiManager.BreakingContent
     */
    public List<ContentApiManager.BreakingContent> getItems() {
        // Returns the list last given to setItems, or the constructor's empty list, not the
        // filtered rows in dataList.
        return content;
    }

    /***
     * Set a new list of breaking content to the adapter
     */
    public void setItems(List<ContentApiManager.BreakingContent> content) {
        // The raw list is stored even if the processing below fails, because the click listener
        // searches it for pager items.
        this.content = content;
        ArrayList<DataHolder> newHolders = new ArrayList<>();
        // Tracks whether the STACKED merge altered dataList; TICKER and CLASSIC notify directly.
        boolean change = false;

        try {
            switch (DISPLAY_TYPE) {
                case STACKED: {
                    // Only the first breaking content block is used
                    for (ContentApiManager.BreakingContent breakingContent : content) {
                        for (ContentItem contentItem : breakingContent.getContentItems()) {
                            if(breakingContent != null && breakingContent.getDisplayBlock() != null && contentItem != null && !SettingsManager.getInstance().isContentItemMarkedAsSeenInList(contentItem) && !TextUtils.isEmpty(contentItem.getTitle())) {
                                newHolders.add(new DataHolder(breakingContent.getDisplayBlock(), contentItem));
                            }
                        }

                        // On the first load, all candidates are taken as they are.
                        if (dataList.isEmpty()) {
                            dataList.addAll(newHolders);
                            change = true;
                        } else {
                            // Otherwise rows are matched by external id plus block id, so rows
                            // still present keep their positions.
                            ArrayList<DataHolder> toRemoveArray = new ArrayList<>();

                            for (DataHolder holder : dataList) {
                                DataHolder toRemove = holder;

                                for (DataHolder otherHolder : newHolders) {
                                    // An existing row survives if a candidate has the same key and
                                    // a publication date equal to or later than its own. With an
                                    // older candidate date the row is removed here and the
                                    // candidate is added again below, so it moves to the end.
                                    if (holder.getContentItem().getExternalId().equals(otherHolder.getContentItem().getExternalId()) && holder.getDisplayBlock().getId() == otherHolder.getDisplayBlock().getId()) {
                                        if (otherHolder.getContentItem().getPubDate().after(holder.getContentItem().getPubDate()) || otherHolder.getContentItem().getPubDate().equals(holder.getContentItem().getPubDate())) {
                                            toRemove = null;
                                        }
                                    }
                                }

                                if (toRemove != null) {
                                    toRemoveArray.add(toRemove);
                                    change = true;
                                }
                            }
                            // removeAll matches by reference because DataHolder does not override
                            // equals; this works since toRemoveArray holds the exact instances
                            // from dataList.
                            dataList.removeAll(toRemoveArray);

                            ArrayList<DataHolder> toAddArray = new ArrayList<>();
                            // Candidates whose key matches no remaining row are appended after the
                            // surviving rows, in candidate order.
                            for (DataHolder holder : newHolders) {
                                DataHolder toAdd = holder;

                                for (DataHolder otherHolder : dataList) {
                                    if (holder.getContentItem().getExternalId().equals(otherHolder.getContentItem().getExternalId()) && holder.getDisplayBlock().getId() == otherHolder.getDisplayBlock().getId()) {
                                        toAdd = null;
                                    }
                                }

                                if (toAdd != null) {
                                    toAddArray.add(toAdd);
                                    change = true;
                                }
                            }

                            dataList.addAll(toAddArray);

                        }

                        // Every row is rebound whenever anything was removed or added.
                        if (change) {
                            notifyDataSetChanged();
                        }

                        // This break leaves the for loop after its first block; the one below
                        // leaves the switch.
                        break;
                    }

                    break;
                }
                case TICKER:
                case CLASSIC: {
                    // Finds the newest titled item across all blocks. The strict comparison keeps
                    // the first of equal dates, and because the search starts from 0, an item
                    // dated at or before the epoch is never picked.
                    long recentPubDate = 0;
                    int blockPos = -1;
                    int contentPos = -1;

                    int contentListSize = content.size();
                    for (int i=0; i<contentListSize; i++) {
                        ContentApiManager.BreakingContent breakingContent = content.get(i);
                        if(breakingContent != null && breakingContent.getDisplayBlock() != null && breakingContent.getContentItems() != null){
                            int contentItemSize = breakingContent.getContentItems().size();
                            for (int j=0; j<contentItemSize; j++) {
                                ContentItem contentItem = breakingContent.getContentItems().get(j);
                                if(contentItem != null && recentPubDate < contentItem.getPubDate().getTime() && !TextUtils.isEmpty(contentItem.getTitle())){
                                    recentPubDate = contentItem.getPubDate().getTime();

                                    blockPos = i;
                                    contentPos = j;
                                }
                            }
                        }
                    }

                    // A value of -1 means there was no candidate, so dataList is left as it was.
                    if (blockPos != -1 && contentPos != -1) {
                        ContentItem contentItem = content.get(blockPos).getContentItems().get(contentPos);

                        // If the newest item is already marked seen, nothing changes here and any
                        // row already shown stays.
                        if (!SettingsManager.getInstance().isContentItemMarkedAsSeen(contentItem)) {
                            DataHolder holder = new DataHolder(content.get(blockPos).getDisplayBlock(), contentItem);

                            if (dataList.isEmpty()) {
                                dataList.add(holder);
                                notifyDataSetChanged();
                            } else {
                                // The single row is replaced, and the list notified, only when the
                                // block id or external id differs from the one shown.
                                if (!(dataList.get(0).getContentItem().getExternalId().equals(holder.getContentItem().getExternalId())
                                    && dataList.get(0).getDisplayBlock().getId() == holder.getDisplayBlock().getId())) {
                                    dataList.clear();
                                    dataList.add(holder);
                                    notifyDataSetChanged();
                                }
                            }

                        }
                    }

                    break;
                }
            }

        } catch (NullPointerException ex) {
            // Any null met while reading the data, such as a missing publication date or external
            // id, empties the bar instead of crashing.
            dataList.clear();
            notifyDataSetChanged();
            eventLogger.logErrorContent("BreakingNewsListAdapter-onBindViewHolder", "Error occured when loading breaking news data to adapter!");
        }

        // This runs on every call, including unchanged data and the error path.
        if (onChange != null) {
            onChange.onChange();
        }
    }

    @Override
    public void onViewDetachedFromWindow(BreakingNewsViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Stops any animation still set on rootView once the row leaves the window.
        holder.rootView.clearAnimation();
    }

    @Override
    public void onViewRecycled(BreakingNewsViewHolder holder) {
        super.onViewRecycled(holder);
    }

    /**
     * A non-empty body means the item opens in the detail pager; the item itself must not be null.
     */
    public static boolean hasContentItemBody(ContentItem item) {
        return (item.getBody() != null && item.getBody().length() > 0);
    }

    /**
     * A non-empty link is the browser target used when there is no body.
     */
    public static boolean hasContentItemLink(ContentItem item) {
        return (item.getLink() != null && item.getLink().length() > 0);
    }

    /**
     * Pairs an item with the display block it came from. setItems compares rows by external id and
     * block id, not by this object.
     */
    private class DataHolder {

        private ContentItem contentItem;
        private DisplayBlock displayBlock;

        public DataHolder(DisplayBlock displayBlock, ContentItem contentItem) {
            this.contentItem = contentItem;
            this.displayBlock = displayBlock;
        }

        public DisplayBlock getDisplayBlock() {
            return displayBlock;
        }

        public ContentItem getContentItem() {
            return contentItem;
        }
    }

    /**
     * Plays the row intro and close animations.
     */
    private static class AnimationBuilder {

        private static final float ALPHA_FULL = 1f, ALPHA_NONE = 0f;
        /**
         * Duration in milliseconds, shared by both animations.
         */
        private static int ANIMATION_TIME = 300;

        public interface AnimationFinished {
            void onAnimationFinished();
        }
        /**
         * Fades the view out while shrinking both axes from 1 to 0 around the default top-left
         * pivot.
         */
        private static AnimationSet createAnimationOutro(final View v, final AnimationFinished callback, final boolean isLastItem) {
            AnimationSet set = new AnimationSet(true);

            AlphaAnimation fadeOut = new AlphaAnimation(ALPHA_FULL, ALPHA_NONE);
            fadeOut.setDuration(ANIMATION_TIME);

            ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 0f, 1f, 0f);
            scaleAnimation.setDuration(ANIMATION_TIME);

            set.addAnimation(fadeOut);
            set.addAnimation(scaleAnimation);
            set.setRepeatCount(0);

            set.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // For a row that was not last, the callback fires at the start, so removal and
                    // the shift of later rows play alongside the fade. For the last row, the
                    // callback waits for the end.
                    if (callback != null && !isLastItem) {
                        callback.onAnimationFinished();
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Without fillAfter the view would snap back to full size when the set ends,
                    // so it is hidden instead.
                    v.setVisibility(View.INVISIBLE);

                    if (callback != null && isLastItem) {
                        callback.onAnimationFinished();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            return set;
        }

        /**
         * Fades in while growing from zero to full height with width unchanged, using the default
         * top-left pivot.
         */
        private static AnimationSet createAnimationIntro(View v) {
            AnimationSet set = new AnimationSet(true);

            AlphaAnimation fadeIn = new AlphaAnimation(ALPHA_NONE, ALPHA_FULL);
            fadeIn.setDuration(ANIMATION_TIME);

            ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 1f, 0f, 1f);
            scaleAnimation.setDuration(ANIMATION_TIME);

            set.addAnimation(fadeIn);
            set.addAnimation(scaleAnimation);
            set.setRepeatCount(0);

            return set;
        }

        public static void playAnimationIn(final View v) {
            // Nothing plays unless the view is on screen.
            if (v.isShown()) {
                AnimationSet set = createAnimationIntro(v);
                v.startAnimation(set);
            }
        }

        public static void playAnimationOut(final View v, final AnimationFinished callback, boolean isLastItem) {
            // When the view is not shown, no animation runs and the callback never fires.
            if (v.isShown()) {
                AnimationSet set = createAnimationOutro(v, callback, isLastItem);
                v.startAnimation(set);
            }
        }
    }
}
