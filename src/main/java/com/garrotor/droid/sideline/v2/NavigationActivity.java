/*
 * Builds the app's main screen around a side menu of sections. At creation it flattens the content
 * hierarchy into menuList and menuFolders, wires the top bar (menu toggle, search, weather icon),
 * then picks the starting section from the saved state or the launching Intent. selectBlock is the
 * usual path for switching sections: it records the block, closes and redraws the menu, replaces
 * the single tagged content fragment, and refreshes the title and the banner. menuSelectedBlock is
 * the highlighted and saved menu entry, while contentFragmentDisplayBlock drives the title,
 * headers and ad; the two differ after showLiveStreamingStaticLink. Lifecycle callbacks are passed
 * on to the ad view, the weather icon and the breaking-news handler.
 */
package com.garrotor.droid.sideline.v2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.ContentLookupListener;
import com.garrotor.capi.ContentLookupRequest;
import com.garrotor.capi.ContentLookupResponse;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.VerveError;
import com.garrotor.droid.sideline.Publisher;
import com.garrotor.droid.sideline.R;
import com.garrotor.droid.sideline.ads.MediationAdView;
import com.garrotor.droid.sideline.common.BreakingNewsHandler;
import com.garrotor.droid.sideline.managers.SettingsManager;
import com.garrotor.droid.sideline.v2.accuweather.AccuWeatherFragment;
import com.garrotor.droid.sideline.v2.fragments.NewsFragment;
import com.garrotor.droid.sideline.v2.fragments.NewsListFragment;
import com.garrotor.droid.sideline.v2.fragments.StaticLinkFragment;
import com.garrotor.droid.sideline.v2.fragments.VerveFragment;
import com.garrotor.droid.sideline.v2.wdt.fragments.WDTForecastFragment;
import com.garrotor.droid.sideline.v2.weather.WeatherIconView;
import com.garrotor.droid.sideline.v2.wsiweather.WsiForecastFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The main screen: a top bar, a side menu of the hierarchy's sections, the selected section's
 * fragment, the breaking-news bar and the bottom banner.
 */
public class NavigationActivity extends VerveFragmentActivity {

    private static final String INTENT_BLOCK_NAME = "NavigationActivity.BlockName";
    private static final String INTENT_STATIC_LINK = "NavigationActivity.StaticLink";
    /**
     * Only the section's name is saved, so a restore finds the first menu section with that name.
     */
    private static final String STATE_SELECTED_BLOCK = "NavigationActivity.SelectedBlock";
    private static final String TAG_CONTENT_FRAGMENT = "NavigationActivity.ContentFragment";

    /** The hierarchy's sections (its leaf blocks, depth first) and each one's folder name. */
    private final List<DisplayBlock> menuList = new ArrayList<>();
    /**
     * Each section's direct parent's name, handed to the menu styling per row.
     */
    private final Map<DisplayBlock, String> menuFolders = new HashMap<>();
    /**
     * The section highlighted in the menu and saved across recreation.
     */
    private DisplayBlock menuSelectedBlock;
    /**
     * The block whose name titles the screen and whose ad the banner loads. It can point to the
     * live-streaming block while the menu still highlights another section.
     */
    private DisplayBlock contentFragmentDisplayBlock;

    private ListView menuListView;
    private MenuAdapter menuAdapter;
    private BreakingNewsHandler breakingNewsHandler;
    private MediationAdView adView;
    private WeatherIconView weatherIcon;
    /** The text last submitted in the top bar's search. */
    private String searchQuery;

    /**
     * Opens the main screen on the section named blockName (the first section when null or
     * unknown), or on the web page staticLinkUrl when given.
     */
    public static Intent createIntent(String blockName, String staticLinkUrl, Context context) {
        Intent intent = new Intent(context, NavigationActivity.class);
        intent.putExtra(INTENT_BLOCK_NAME, blockName);
        intent.putExtra(INTENT_STATIC_LINK, staticLinkUrl);
        return intent;
    }

    @Override
    protected void onVCreate(Bundle savedInstanceState) {
        setTheme(VerveUtils.getAppThemeRes());
        setContentView(R.layout.navigation_activity);

        // With no hierarchy the menu stays empty, no section is chosen below, and the content area
        // stays blank.
        DisplayBlock root = VerveApplication.getInstance().getCAPI().getMenuHierarchy();
        if (root != null) {
            // The root goes in with a null parent, so it never becomes a section itself.
            collectSections(root, null);
        }

        findViewById(R.id.button_back).setVisibility(View.GONE);
        View menuButton = findViewById(R.id.hamburger_button_menu);
        menuButton.setVisibility(View.VISIBLE);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(menuListView.getVisibility() != View.VISIBLE);
            }
        });
        VerveUtils.setMastheadLogoImage((android.widget.ImageView) findViewById(R.id.masthead_logo));

        // The search button opens the top bar's search, close hides it; the go button or the
        // keyboard's search action looks the typed text, if any, up in the stored stories.
        final View searchBar = findViewById(R.id.toptitle_search);
        final TextView searchText = (TextView) findViewById(R.id.search_text);
        View.OnClickListener searchListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every button except close shows the bar, so it stays open after go.
                searchBar.setVisibility(v.getId() == R.id.button_close ? View.GONE : View.VISIBLE);
                // Empty text does nothing. The top bar's search is always the offline one;
                // doOnlineSearch runs the server search.
                if (v.getId() == R.id.button_go && searchText.length() > 0) {
                    searchQuery = searchText.getText().toString();
                    search(true);
                }
            }
        };
        findViewById(R.id.button_search).setVisibility(View.VISIBLE);
        findViewById(R.id.button_search).setOnClickListener(searchListener);
        findViewById(R.id.button_close).setOnClickListener(searchListener);
        findViewById(R.id.button_go).setOnClickListener(searchListener);
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is consumed: it returns what the go click
                // returns. Other actions return false and keep their default handling.
                return actionId == EditorInfo.IME_ACTION_SEARCH && findViewById(R.id.button_go).performClick();
            }
        });

        menuListView = (ListView) findViewById(R.id.side_menu_list);
        menuAdapter = new MenuAdapter();
        menuListView.setAdapter(menuAdapter);
        menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Menu rows map one to one onto menuList, since the adapter draws from the same
                // list.
                selectBlock(menuList.get(position));
            }
        });

        VerveApplication.getInstance().getFlexibleUiHandler().applyMenuSeparator(menuListView);

        weatherIcon = (WeatherIconView) findViewById(R.id.weatherIcon);
        weatherIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VerveApplication.getInstance().getCAPI().reportWeatherIconTapped();
                weatherIcon.showWeatherScreen(NavigationActivity.this);
            }
        });
        adView = (MediationAdView) findViewById(R.id.adview_bottom);

        breakingNewsHandler = new BreakingNewsHandler(this, findViewById(R.id.navigationRootView), R.id.recyclerViewBreakingNews, null);

        // Saved state wins over the Intent, so a recreated screen keeps the user's section rather
        // than the launch one.
        String blockName = savedInstanceState != null ? savedInstanceState.getString(STATE_SELECTED_BLOCK)
                : getIntent().getStringExtra(INTENT_BLOCK_NAME);
        DisplayBlock block = findSection(blockName);
        // An unknown or null name falls back to the first section. For example, a name "Sports"
        // that is not in the menu gives menuList.get(0).
        if (block == null && !menuList.isEmpty()) {
            block = menuList.get(0);
        }

        // After recreation the fragment manager has already restored the content fragment. Only
        // the fields and title are set, because selectBlock would replace the fragment and lose
        // its state.
        Fragment restored = getSupportFragmentManager().findFragmentByTag(TAG_CONTENT_FRAGMENT);
        if (restored != null) {
            menuSelectedBlock = block;
            contentFragmentDisplayBlock = block;
            refreshTitle();
        } else if (block != null) {
            selectBlock(block);
        }

        String staticLink = getIntent().getStringExtra(INTENT_STATIC_LINK);
        // The link opens only on first creation, not on a restore. It replaces the fragment of the
        // section chosen just above.
        if (savedInstanceState == null && staticLink != null) {
            showLiveStreamingStaticLink(staticLink);
        }
    }

    @Override
    protected void onVResume(boolean resumedAfterFullscreenAd) {
        adView.onResume();
        weatherIcon.refreshWeatherIcon();
        // Breaking news is requested again on every resume.
        breakingNewsHandler.requestBreakingNewsAndShowBar();
        // A diagnostics deep link asked for the remote CSS: its refresh starts here.
        SettingsManager settings = SettingsManager.getInstance();
        if (settings.isShowCSSDiagnosticsOnDeepLink()) {
            // The flag is cleared first, so one deep link triggers one refresh.
            settings.setShowCSSDiagnosticsOnDeepLink(false);
            VerveApplication.getInstance().getFlexibleUiHandler().diagnosticsAutoRefresh();
        }
    }

    @Override
    protected void onVPause() {
        adView.onPause();
    }

    @Override
    protected void onVDestroy() {
        breakingNewsHandler.destroyHandler();
        adView.onDestroy();
    }

    @Override
    protected void onVSaveInstanceState(Bundle outState) {
        if (menuSelectedBlock != null) {
            // With no selection nothing is saved. A recreation then finds a null name and falls
            // back to the first section.
            outState.putString(STATE_SELECTED_BLOCK, menuSelectedBlock.getName());
        }
    }

    /**
     * The WDT forecast starts its locations screen through this activity (request 1329): its result
     * goes on to the forecast shown.
     */
    @Override
    protected void onVActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored, and so is this one when the shown fragment is not the
        // WDT forecast.
        if (requestCode == 1329 && getContentFragment() instanceof WDTForecastFragment) {
            ((WDTForecastFragment) getContentFragment()).onVActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open menu before it leaves the screen.
        if (menuListView.getVisibility() == View.VISIBLE) {
            showMenu(false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The leaf blocks, except those shown elsewhere (the breaking-news bar, the live button).
     */
    private void collectSections(DisplayBlock block, DisplayBlock parent) {
        // A block with null or empty children is a leaf.
        if (block.getDisplayBlocks() == null || block.getDisplayBlocks().isEmpty()) {
            // The folder is the direct parent. For example, root, then a "News" folder, then a
            // "Local" leaf gives the section "Local" in the folder "News".
            if (parent != null && !"breakingNews".equals(block.getType()) && !"liveStreaming".equals(block.getType())) {
                menuList.add(block);
                menuFolders.put(block, parent.getName());
            }
        } else {
            for (DisplayBlock child : block.getDisplayBlocks()) {
                // The walk is depth first in child order, so the menu follows the hierarchy's
                // order.
                collectSections(child, block);
            }
        }
    }

    private DisplayBlock findSection(String name) {
        if (name != null) {
            for (DisplayBlock block : menuList) {
                // The first section with the name wins; a null name or no match gives null.
                if (name.equals(block.getName())) {
                    return block;
                }
            }
        }
        return null;
    }

    private void showMenu(boolean show) {
        menuListView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the section's fragment: the configured publisher's for the section, else one by the
     * section's type (a web page for a static link).
     */
    public void selectBlock(DisplayBlock block) {
        menuSelectedBlock = block;
        contentFragmentDisplayBlock = block;
        showMenu(false);
        // Redraws the rows so the highlight moves to the new block.
        menuAdapter.notifyDataSetChanged();
        VerveFragment fragment = createFragmentFor(block);
        if (fragment != null) {
            showContentFragment(fragment);
        }
        refreshTitle();
        // Asked once the section's list is shown, so that the banner gets its scroll feed.
        adView.post(new Runnable() {
            @Override
            public void run() {
                refreshAd(false);
            }
        });
    }

    private VerveFragment createFragmentFor(DisplayBlock block) {
        VerveFragment fragment = null;
        Publisher publisher = VerveApplication.getInstance().getConfiguration().getPublisher();
        if (publisher != null) {
            Uri uri = new Uri.Builder().scheme(getString(R.string.deep_link_schema)).authority("section")
                    .appendPath(block.getType()).appendPath(block.getName()).build();
            fragment = publisher.getFragmentFor(uri);
        }
        // A publisher fragment takes priority. Unmatched types, search included, get the news
        // list.
        if (fragment == null && "staticLink".equals(block.getType())) {
            fragment = StaticLinkFragment.createLiveStreamingFragment(this, block.getXmlUrl());
        } else if (fragment == null && "accuWeather".equals(block.getType())) {
            fragment = new AccuWeatherFragment();
        } else if (fragment == null && "wsiWeather".equals(block.getType())) {
            fragment = new WsiForecastFragment();
        } else if (fragment == null && "wdtWeather".equals(block.getType())) {
            fragment = new WDTForecastFragment();
        } else if (fragment == null) {
            fragment = new NewsListFragment();
        }
        return fragment;
    }

    private void showContentFragment(VerveFragment fragment) {
        // A single tag keeps getContentFragment on the current fragment. commitAllowingStateLoss
        // lets a section change after state saving, for example from the search callback, without
        // throwing.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_main, fragment, TAG_CONTENT_FRAGMENT)
                .commitAllowingStateLoss();
    }

    private Fragment getContentFragment() {
        return getSupportFragmentManager().findFragmentByTag(TAG_CONTENT_FRAGMENT);
    }

    public DisplayBlock getContentFragmentDisplayBlock() {
        return contentFragmentDisplayBlock;
    }

    public List<DisplayBlock> getMenuList() {
        return menuList;
    }

    public DisplayBlock getMenuSelectedBlock() {
        return menuSelectedBlock;
    }

    /**
     * Runs the submitted search on the content server and shows what it finds.
     */
    public void doOnlineSearch() {
        search(false);
    }

    /**
     * Looks the submitted text up in the stored stories (offline) or on the content server, then
     * shows the Search section: offline finds end with the "search more" row.
     */
    private void search(final boolean offline) {
        ContentLookupRequest request = new ContentLookupRequest(null, searchQuery);
        request.setSearchOffline(offline);
        VerveApplication.getInstance().getCAPI().contentLookup(request, new ContentLookupListener() {
            @Override
            public void onContentLookupFinished(ContentLookupResponse response) {
                if (offline) {
                    // The list is copied so the extra row does not change the response's own list.
                    List<ContentItem> items = new ArrayList<>(response.getItems());
                    ContentItem searchMore = new ContentItem();
                    // The "search more" row is marked only by its external ID; it has no other
                    // content.
                    searchMore.setExternalId(NewsFragment.SEARCH_MORE_ITEM_EXTERNAL_ID);
                    items.add(searchMore);
                    // Only offline finds are stored here; the online path just selects the
                    // section.
                    VerveApplication.getInstance().getCAPI().setSearchContentItems(items);
                }
                // The loop does not stop at a match, so with several search sections the last one
                // stays selected.
                for (DisplayBlock block : menuList) {
                    if ("search".equals(block.getType())) {
                        selectBlock(block);
                    }
                }
            }

            @Override
            public void onContentLookupFailed(VerveError error) {
                // On failure the error dialog shows and the current section stays.
                VerveUtils.showDialogOK(getString(R.string.error_title),
                        VerveUtils.getErrorString(error, NavigationActivity.this), NavigationActivity.this);
            }
        });
    }

    /**
     * Loads the bottom banner for the shown section; reload keeps the current ad when no network
     * fills.
     */
    public void refreshAd(boolean reload) {
        Fragment fragment = getContentFragment();
        // No ad loads until a section or live block is set.
        if (contentFragmentDisplayBlock != null) {
            adView.loadBannerAd(contentFragmentDisplayBlock, null, true, reload,
                    fragment instanceof NewsFragment ? ((NewsFragment) fragment).getViewForTouchInteraction() : null);
        }
    }

    public void showLiveStreamingStaticLink(String url) {
        DisplayBlock liveBlock = VerveApplication.getInstance().getCAPI().getLiveStreamingDisplayBlock();
        if (liveBlock != null) {
            // Without a live block the title and ad keep the previous section. menuSelectedBlock
            // is left unchanged, so the menu and saved state still name that section.
            contentFragmentDisplayBlock = liveBlock;
        }
        showMenu(false);
        showContentFragment(StaticLinkFragment.createLiveStreamingFragment(this, url));
        refreshTitle();
    }

    public DisplayBlock getVisibleBreakingNewsBarDisplayBlock() {
        return breakingNewsHandler.getVisibleBreakingNewsBarDisplayBlock();
    }

    public void refreshTitle() {
        TextView title = (TextView) findViewById(R.id.textLeft);
        // With no block the title is empty.
        title.setText(contentFragmentDisplayBlock != null ? contentFragmentDisplayBlock.getName() : "");
        VerveApplication.getInstance().getFlexibleUiHandler().applyHeaders(this, contentFragmentDisplayBlock);
    }

    @Override
    protected boolean isHandlingLiveStreamingItem() {
        return true;
    }

    private class MenuAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return menuList.size();
        }

        @Override
        public DisplayBlock getItem(int position) {
            return menuList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return menuList.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so the text and background are set every time.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.side_menu_item, parent, false);
            DisplayBlock block = menuList.get(position);
            ((TextView) view.findViewById(R.id.side_menu_item_title)).setText(block.getName());
            view.setBackgroundResource(block.equals(menuSelectedBlock) ? R.color.main_menu_selected : R.color.main_menu_background);
            VerveApplication.getInstance().getFlexibleUiHandler().applyMenuItem(view, menuFolders.get(block),
                    String.valueOf(block.getId()), menuSelectedBlock != null ? String.valueOf(menuSelectedBlock.getId()) : null);
            return view;
        }
    }
}
