/*
 * Loads a bundled default stylesheet, merges a provided stylesheet over it, and uses the result to
 * style menu, header, section list, collection cell and story views. Most apply and get methods
 * start a CSSRules.Builder from the shared stylesheet plus attributes taken from a display block
 * or from the current PatternViewsHandler. They push screen, view, label or element steps, build
 * rules for one view, then pop or clear steps so later views reuse the shared prefix. initialize
 * must run first: it sets the stylesheets and registers the main PatternViewsHandler, whose
 * adapter picks grid layout specs. deinitialize nulls the stylesheet, which turns the methods that
 * check it into no-ops. A diagnostics callback can replace the stylesheet at runtime with remotely
 * fetched CSS and restart the navigation screen.
 */
package com.garrotor.droid.sideline.v2.flexibleui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.sideline.R;
import com.garrotor.droid.sideline.common.BreakingNewsListAdapter;
import com.garrotor.droid.sideline.common.CornerBadgeView;
import com.garrotor.droid.sideline.common.StaticTextView;
import com.garrotor.droid.sideline.managers.SettingsManager;
import com.garrotor.droid.sideline.v2.NavigationActivity;
import com.garrotor.droid.sideline.v2.VerveApplication;
import com.garrotor.droid.sideline.v2.VerveUtils;
import com.garrotor.droid.sideline.v2.flexibleui.cssviews.CssFrameLayout;
import com.garrotor.droid.sideline.v2.flexibleui.cssviews.CssImageView;
import com.garrotor.droid.sideline.v2.flexibleui.cssviews.CssLinearLayout;
import com.garrotor.droid.sideline.v2.flexibleui.cssviews.CssRelativeLayout;
import com.garrotor.droid.sideline.v2.flexibleui.cssviews.CssTextView;
import com.garrotor.droid.sideline.v2.flexibleui.cssviews.CssView;
import com.garrotor.droid.sideline.v2.flexibleui.cssviews.CssViewHelper;
import com.garrotor.droid.sideline.v2.flexibleui.cssviews.CssViewImpl;
import com.garrotor.droid.sideline.v2.flexibleui.cssviews.CssViewTypeRelativeLayout;
import com.garrotor.droid.sideline.v2.flexibleui.diagnostics.CSSAutoRefreshHandler;
import com.garrotor.droid.sideline.v2.weather.WeatherIconView;

import java.util.HashMap;

/**
 * This class contains the application of flexible visual GUI features.
 */
public class FlexibleUiHandler {
    /**
     * Key of the base pattern views handler registered by initialize. switchPatternViewsHandler
     * duplicates this entry for unknown ids, and removePatternViewsHandler falls back to it.
     */
    private static final String MAIN_HANDLER = "main_handler";
    /**
     * Asset names passed to VerveUtils.readAsset. The default sheet is always parsed first and the
     * provided one is merged on top of it.
     */
    private static final String PROVIDED_CSS_FILE = "style.css";
    private static final String DEFAULT_CSS_FILE = "default_style.css";

    /**
     * Text of the most recently loaded non-default stylesheet. It is first the provided asset and
     * later any remote CSS accepted by the diagnostics callback, which compares incoming text
     * against it to detect an unchanged download.
     */
    private String cssString;
    /**
     * Effective stylesheet read by every apply and get method. It is null before initialize and
     * after deinitialize, and the methods that check it then return without touching any view.
     */
    private CSSStyleSheet styleSheet;
    /**
     * Kept apart from styleSheet so that remote CSS is merged over the bundled default again, not
     * over an earlier merge.
     */
    private CSSStyleSheet defaultStyleSheet;

    /**
     * Pattern views handlers keyed by id. After initialize it holds at least the MAIN_HANDLER
     * entry, and further entries are created on demand by switchPatternViewsHandler.
     */
    private HashMap<String, PatternViewsHandler<ContentItem>> patternViewsHandlers = new HashMap<>();
    /**
     * Handler whose getCurrentSectionCssAttrs supplies the selector attributes for cell, breaking
     * news, badge and media paging styling when no display block is passed in.
     */
    private PatternViewsHandler<ContentItem> currentPatternViewsHandler;

    /**
     * With init false no field is set up. getCurrentPatternViewsHandler then returns null and the
     * stylesheet-guarded methods do nothing until initialize is called.
     */
    public FlexibleUiHandler(Context context, boolean init) {
        if (init) {
            initialize(context);
        }
    }

    public void initialize(Context context) {
        // The default sheet is parsed outside the try block, so a failure there reaches the
        // caller. A failure while reading, parsing or merging the provided sheet is caught below
        // and leaves the default sheet alone in effect.
        defaultStyleSheet = createDefaultStyleSheet(context);
        try {
            // Reading the provided asset also stores its text in cssString. The later remote CSS
            // comparison depends on that side effect.
            styleSheet = defaultStyleSheet.styleSheetByMergingStyleSheet(context, createProvidedStyleSheet(context));
        } catch (Exception e) {
            Log.e("Verve", "CSS StyleSheet parse error!!!");
            styleSheet = defaultStyleSheet;
        }
        //Create pattern views handler
        PatternViewsHandlerAdapter adapter = new PatternViewsHandlerAdapter() {
            @Override
            public LayoutSpecs getLayoutSpecs(DisplayBlock displayBlock) {

                // The match is a substring test, so any block type that contains "video" takes
                // this branch. With the video_gallery_as_editorial preference off, control falls
                // through to the stylesheet lookup below like any other block.
                if (displayBlock.getType().contains("video")) {

                    if (VerveApplication.getInstance().getCAPI().getUserPreferences().getBoolean("video_gallery_as_editorial", false))
                        return getDefaultLayoutSpecs();

                } else if (displayBlock.getType().contains("savedPhotos")) {
                    // Saved photos ignore the stylesheet entirely. Landscape gives "4 16/9 …" and
                    // portrait "3 4/3 …", and tablets use title-below-photo where phones use
                    // photo-only.
                    String layoutSpecs;
                    boolean isLand = context.getResources().getConfiguration().orientation
                            == Configuration.ORIENTATION_LANDSCAPE;
                    boolean isTablet = VerveUtils.isTablet();

                    if (isLand)
                        layoutSpecs = "4 16/9 " + (isTablet ? "title-below-photo" : "photo-only") + " repeat";
                    else
                        layoutSpecs = "3 4/3 " + (isTablet ? "title-below-photo" : "photo-only") + " repeat";

                    return LayoutSpecs.specWithStringSpecification(layoutSpecs);
                }

                LayoutSpecs layout;
                // A null stylesheet, as after deinitialize, yields LayoutSpecs.defaultSpecs. That
                // result is not the adapter's own getDefaultLayoutSpecs.
                if (styleSheet == null) {
                    layout = LayoutSpecs.defaultSpecs();
                } else {
                    // Rules are matched for a section screen using attributes derived from the
                    // block. A sheet that defines no layout for this block makes the code fall
                    // back to getDefaultLayoutSpecs.
                    CSSRules cssRules = new CSSRules.Builder(styleSheet,
                            CssViewHelper.createCSSAttributes(displayBlock)).
                            add(CSSElement.CSSKind.SCREEN, "section").build();
                    layout = cssRules.getLayout();
                    if (layout == null) {
                        layout = getDefaultLayoutSpecs();
                    }
                }
                return layout;
            }

            @Override
            public LayoutSpecs getDefaultLayoutSpecs() {
                String layoutSpecs;
                // Tablets get a repeating thumbnail-with-body row, with "2" in landscape and "1"
                // in portrait. Phones get a leading title-over-photo item followed by repeating
                // thumbnail rows.
                if (VerveUtils.isTablet()) {
                    boolean isLand = context.getResources().getConfiguration().orientation
                            == Configuration.ORIENTATION_LANDSCAPE;
                    if (isLand)
                        layoutSpecs = "2 240px thumbnail-on-right-with-body repeat";
                    else
                        layoutSpecs = "1 240px thumbnail-on-right-with-body repeat";

                } else {
                    layoutSpecs = "1 16:8 title-over-photo, 1 120px thumbnail-on-right repeat";
                }

                return LayoutSpecs.specWithStringSpecification(layoutSpecs);
            }
        };
        // The main handler is also the initial current handler, so code that only ever uses
        // MAIN_HANDLER needs no switch call.
        currentPatternViewsHandler = new PatternViewsHandler<>();
        currentPatternViewsHandler.setAdapter(adapter);
        patternViewsHandlers.put(MAIN_HANDLER, currentPatternViewsHandler);
    }

    /**
     * The first request for an id stores a handler made by duplicate() on the MAIN_HANDLER entry,
     * and later requests reuse that stored handler. This needs initialize to have run, since it
     * reads the MAIN_HANDLER entry.
     */
    public PatternViewsHandler<ContentItem> switchPatternViewsHandler(String newId) {
        if(patternViewsHandlers.containsKey(newId)) {
            currentPatternViewsHandler = patternViewsHandlers.get(newId);
        } else {
            PatternViewsHandler<ContentItem> newPvHandler = patternViewsHandlers.get(MAIN_HANDLER).duplicate();
            patternViewsHandlers.put(newId, newPvHandler);
            currentPatternViewsHandler = newPvHandler;
        }

        return currentPatternViewsHandler;
    }

    public PatternViewsHandler<ContentItem> getCurrentPatternViewsHandler() {
        return currentPatternViewsHandler;
    }

    /**
     * Removing an absent id leaves the map unchanged. current is reset to the main entry only when
     * exactly one entry remains; otherwise it keeps pointing at whatever handler it held, even the
     * one just removed.
     */
    public void removePatternViewsHandler(String id) {
        patternViewsHandlers.remove(id);

        if(patternViewsHandlers.size() == 1) {
            currentPatternViewsHandler = patternViewsHandlers.get(MAIN_HANDLER);
        }
    }

    /**
     * Only styleSheet is cleared. The default sheet, cssString and all handlers stay, and calling
     * initialize again rebuilds the sheets and replaces the main handler.
     */
    public void deinitialize() {
        styleSheet = null;
    }

    private CSSStyleSheet createProvidedStyleSheet(Context context) {
        // Assigning cssString here is what lets the diagnostics callback report "No Update!" when
        // the remote CSS matches the bundled provided sheet.
        cssString = VerveUtils.readAsset(PROVIDED_CSS_FILE);
        return new CSSStyleSheet(context, cssString);
    }

    private CSSStyleSheet createDefaultStyleSheet(Context context) {
        return new CSSStyleSheet(context, VerveUtils.readAsset(DEFAULT_CSS_FILE));
    }

    public CSSStyleSheet getStyleSheet() {
        return styleSheet;
    }

    /**
     * Both views share the menu/footer path. The settings button is built after an extra "footer
     * settings" step is pushed, so its rules match beneath the footer. The step is never popped
     * because the builder is discarded.
     */
    public void applyMenuFooter(View newView) {
        if (styleSheet != null) {
            CSSRules.Builder builder = new CSSRules.Builder(styleSheet, null);
            builder.addScreen("menu").addView("footer");
            CssViewImpl menuFooter = (CssViewImpl) newView.findViewById(R.id.menu_footer);
            if (menuFooter != null) {
                menuFooter.applyCSSRules(builder.build());
            }
            builder.addViewMulti("footer settings");
            CssViewImpl settingsButton = (CssViewImpl) newView.findViewById(R.id.button_settings);
            if (settingsButton != null) {
                settingsButton.applyCSSRules(builder.build());
            }
        }
    }

    public void applyMenuSubheader(View newView, String screen, String currentPageTag) {
        if (styleSheet != null) {
            // The attributes carry the screen and current page tag, so the subheader can be styled
            // per page. Icon and title each push a step and pop it, which keeps them siblings
            // under menu/subheader.
            CssViewImpl subHeaderView = (CssViewImpl) newView.findViewById(R.id.side_menu_subtitle);
            if (subHeaderView != null) {
                CSSRules.Builder builder = new CSSRules.Builder(styleSheet, CssViewHelper.createCSSAttributes(screen, currentPageTag, null));
                builder.addScreen("menu").addView("subheader");
                subHeaderView.applyCSSRules(builder.build());

                CssViewImpl submenuTitleIcon = (CssViewImpl) newView.findViewById(R.id.side_menu_sub_title_icon);
                if (submenuTitleIcon != null) {
                    submenuTitleIcon.applyCSSRules(builder.addImageView("icon").build());
                    builder.removeLast();
                }
                CssViewImpl submenuTitleText = (CssViewImpl) newView.findViewById(R.id.side_menu_sub_title_text);
                if (submenuTitleText != null) {
                    submenuTitleText.applyCSSRules(builder.addLabel("title").build());
                    builder.removeLast();
                }
            }
        }
    }

    /**
     * The menu page container gets menu-level rules. The "header secondary" step then stays pushed
     * for the title bar and everything after it.
     */
    public void applyMenuHeader(View newView) {
        if (styleSheet != null) {
            CSSRules.Builder builder = new CSSRules.Builder(styleSheet, null);
            builder.addScreen("menu");
            CssViewImpl menuPage = (CssViewImpl) newView.findViewById(R.id.side_menu_id);
            if (menuPage != null) {
                menuPage.applyCSSRules(builder.build());
            }
            builder.addViewMulti("header secondary");
            CssViewImpl menuTitle = (CssViewImpl) newView.findViewById(R.id.side_menu_top_title);
            if (menuTitle != null) {
                menuTitle.applyCSSRules(builder.build());
            }
            // Back button, title text and search button each push one step beneath the header and
            // pop it only when the view exists, so each later view still starts from menu/"header
            // secondary".
            CssViewImpl menuBackButton = (CssViewImpl) newView.findViewById(R.id.back_button_menu);
            if (menuBackButton != null) {
                menuBackButton.applyCSSRules(builder.addMulti(CSSElement.CSSKind.BUTTON, "back secondary").build());
                builder.removeLast();
            }
            CssViewImpl menuTitleText = (CssViewImpl) newView.findViewById(R.id.side_menu_top_title_text);
            if (menuTitleText != null) {
                menuTitleText.applyCSSRules(builder.addLabel("title").build());
                builder.removeLast();
            }
            CssViewImpl menuSearch = (CssViewImpl) newView.findViewById(R.id.button_search);
            if (menuSearch != null) {
                menuSearch.applyCSSRules(builder.addMulti(CSSElement.CSSKind.BUTTON, "search secondary").build());
                builder.removeLast();
            }
        }
    }

    /**
     * Returns null without a stylesheet, so callers must handle null. Otherwise rules for a menu
     * cell are built from attributes that include the selected item id, letting the selected cell
     * match different rules.
     */
    public CSSRules getMenuItemRules(String folder, String itemId, String selectedItemId) {
        if (styleSheet == null) {
            return null;
        } else {
            return new CSSRules.Builder(styleSheet, CssViewHelper.createCSSAttributes(folder, itemId,
                    selectedItemId)).addScreen("menu").addView("cell").build();
        }
    }

    /**
     * Only the background colour of the menu/separator rule is used. When it is unset, the
     * ListView keeps its own divider and height.
     */
    public void applyMenuSeparator(ListView newView) {
        if (styleSheet != null) {
            CSSRules.Builder builder = new CSSRules.Builder(styleSheet, null);
            builder.addScreen("menu").addView("separator");
            CSSRules separatorRules = builder.build();
            Integer color = separatorRules.getBackgroundColor();
            if (color != null) {
                newView.setDivider(new ColorDrawable(color));
                // setDividerHeight takes pixels, so the divider is two physical pixels regardless
                // of density.
                newView.setDividerHeight(2);
            }
        }
    }

    /**
     * Cell, icon, title and arrow are styled in that order. Icon, title and arrow each pop their
     * step so all three match directly under menu/cell.
     */
    public void applyMenuItem(View newView, String folder, String itemId, String selectedItemId) {
        if (styleSheet != null) {
            CSSRules.Builder builder = new CSSRules.Builder(styleSheet, CssViewHelper.createCSSAttributes(folder, itemId,
                    selectedItemId));
            builder.addScreen("menu").addView("cell");
            CssViewImpl menuCell = (CssViewImpl) newView.findViewById(R.id.side_menu_item);
            if (menuCell != null) {
                menuCell.applyCSSRules(builder.build());
            }
            CssViewImpl menuIcon = (CssViewImpl) newView.findViewById(R.id.side_menu_item_icon);
            if (menuIcon != null) {
                menuIcon.applyCSSRules(builder.addImageView("icon").build());
                builder.removeLast();
            }
            CssViewImpl menuText = (CssViewImpl) newView.findViewById(R.id.side_menu_item_title);
            if (menuText != null) {
                menuText.applyCSSRules(builder.addLabel("title").build());
                builder.removeLast();
            }
            CssViewImpl menuIndicator = (CssViewImpl) newView.findViewById(R.id.nav_arrow);
            if (menuIndicator != null) {
                menuIndicator.applyCSSRules(builder.addImageView("arrow").build());
                builder.removeLast();
            }
        }
    }

    /**
     * Calls applyDefaults on each view in argument order, and an empty argument list does nothing.
     */
    public void applyViewDefaults(CssViewImpl...cssViews) {
        for(CssViewImpl view : cssViews) {
            view.applyDefaults();
        }
    }

    /**
     * Calls storeDefaults on each view in argument order, and an empty argument list does nothing.
     */
    public void storeViewDefaults(CssViewImpl...cssViews) {
        for(CssViewImpl view : cssViews) {
            view.storeDefaults();
        }
    }

    public void applyStatusBarColor(Activity activity, DisplayBlock displayBlock) {
        if (styleSheet != null) {
            // Window.setStatusBarColor exists from Lollipop on, so older devices skip this whole
            // branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CSSRules.Builder builder = new CSSRules.Builder(styleSheet, CssViewHelper.createCSSAttributes(displayBlock));
                builder.addView("system-status-bar");
                // The selector has no screen step, just a system-status-bar view with the block
                // attributes. Nothing changes unless that rule sets a background colour.
                CSSRules systemStatusBar = builder.build();
                if (systemStatusBar != null) {
                    Integer color = systemStatusBar.getBackgroundColor();
                    if (color!= null) {
                        // A status bar colour only shows when the window draws system bar
                        // backgrounds and the status bar is not translucent. That is why both
                        // flags are set before the colour.
                        Window window = activity.getWindow();

                        // clear FLAG_TRANSLUCENT_STATUS flag:
                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

                        // finally change the color
                        window.setStatusBarColor(color);
                    }
                }
            }
        }
    }

    public void applyBreakingNews(BreakingNewsListAdapter.BreakingNewsViewHolder breakingViewHolder) {
        // The display type is read even without a stylesheet. The CLASSIC branches below style the
        // block name and divider, while the news title is styled in every mode.
        VerveUtils.BreakingNewsDisplayType breakingType = VerveUtils.getBreakingNewsDisplayType();

        if (styleSheet != null) {
            // Attributes come from the current pattern views handler's section, not from a display
            // block argument.
            CSSRules.Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
            // The root view's element stays pushed, so block name, news title and divider all
            // match beneath it. The divider step is not popped because the builder is dropped
            // afterwards.
            builder.addElement(breakingViewHolder.getRootView().getElement());
            breakingViewHolder.getRootView().applyCSSRules(builder.build());

            //BreakingNews Title
            if (breakingType.equals(VerveUtils.BreakingNewsDisplayType.CLASSIC)) {
                builder.addElement(breakingViewHolder.getBlockName().getElement());
                breakingViewHolder.getBlockName().applyCSSRules(builder.build());
                builder.removeLast();
            }

            //Breaking News
            builder.addElement(breakingViewHolder.getNewsTitle().getElement());
            breakingViewHolder.getNewsTitle().applyCSSRules(builder.build());
            builder.removeLast();

            //Layout divider
            if (breakingType.equals(VerveUtils.BreakingNewsDisplayType.CLASSIC)) {
                builder.addElement(breakingViewHolder.getLayoutDivider().getElement());
                breakingViewHolder.getLayoutDivider().applyCSSRules(builder.build());
            }
        }
    }

    public void applyHeaders(Activity activity, DisplayBlock section) {
        if (styleSheet != null) {
            // Topbar and title are applied without popping, so "navigation-header primary" stays
            // as the prefix for every header button. Each button, the masthead, back and separator
            // then push their own step and pop it.
            CSSRules.Builder builder = new CSSRules.Builder(styleSheet, CssViewHelper.createCSSAttributes(section));
            builder.addViewMulti("navigation-header primary");
            applyRulesToView(builder, (CssViewImpl) activity.findViewById(R.id.topbar), false);
            applyRulesToView(builder, (CssViewImpl) activity.findViewById(R.id.toptitle), false);
            builder.addMulti(CSSElement.CSSKind.BUTTON, "menu-icon primary");
            applyRulesToView(builder, (CssViewImpl) activity.findViewById(R.id.hamburger_button_menu), true);
            builder.addMulti(CSSElement.CSSKind.BUTTON, "live-streaming-icon primary");
            applyRulesToView(builder, (CssViewImpl) activity.findViewById(R.id.liveStreamButton), true);
            builder.addImageView("masthead");
            applyRulesToView(builder, (CssViewImpl) activity.findViewById(R.id.masthead_logo), true);
            builder.addMulti(CSSElement.CSSKind.BUTTON, "back primary");
            applyRulesToView(builder, (CssViewImpl) activity.findViewById(R.id.button_back), true);
            builder.addView("separator");
            applyRulesToView(builder, (CssViewImpl) activity.findViewById(R.id.h_line_1), true);

            // The weather view is optional in the layout. Its image and temperature are styled as
            // an image view and a label under the navigation header.
            WeatherIconView weatherIconView = (WeatherIconView) activity.findViewById(R.id.weatherIcon);
            if (weatherIconView != null) {
                builder.addImageView("weather-icon");
                applyRulesToView(builder, weatherIconView.getWeatherImage(), true);
                builder.addLabel("weather-temperature");
                applyRulesToView(builder, weatherIconView.getWeatherTemperature(), true);
            }
            // clear drops the header path, so the subheader selectors below start from an empty
            // path with the same attributes.
            builder.clear();

            //sub header
            View decorView = activity.getWindow().getDecorView();
            View rootView = decorView.getRootView();
            builder.addViewMulti("navigation-subheader secondary");
            // These rules are built once and reused below for the paging gradient. They hold
            // whatever the subheader step matched, even when the subheader view itself is missing.
            CSSRules subheaderRules = builder.build();
            CssViewImpl subHeaderView = (CssViewImpl) rootView.findViewById(R.id.subtitle);
            if (subHeaderView != null) {
                subHeaderView.applyCSSRules(subheaderRules);
            }
            builder.addLabel("subtitle");
            applyRulesToView(builder, (CssViewImpl) rootView.findViewById(R.id.textLeft), true);
            CssTextView pagingNumber = (CssTextView) rootView.findViewById(R.id.textRight);
            if (pagingNumber != null) {
                builder.addLabel("paging");
                CSSRules pagingRules = builder.build();
                pagingNumber.applyCSSRules(pagingRules);
                builder.removeLast();
                // The paging label gets its own rules and a background that fades into the
                // subheader colour, so text scrolling under it disappears gradually.
                Integer color = null;
                if (subheaderRules != null) {
                    color = subheaderRules.getBackgroundColor();
                }

                if (color != null) {
                    // With three evenly spaced stops, the left half fades from fully transparent
                    // to opaque and the right half stays opaque. For 0xFF336699 the stops are
                    // 0x00336699, 0xFF336699 and 0xFF336699, because the mask clears only the
                    // alpha byte.
                    GradientDrawable gd = new GradientDrawable(
                            GradientDrawable.Orientation.LEFT_RIGHT,
                            new int[]{color.intValue() & 0x00FFFFFF, color.intValue(), color.intValue()});
                    gd.setCornerRadius(0.00f);
                    CssViewHelper.setBackgroundDrawable(pagingNumber, gd);
                }
            }

            //link buttons
            builder.addView("navigation-subheader secondary");
            applyRulesToView(builder, (CssViewImpl) rootView.findViewById(R.id.link_buttons_container), false);
            builder.addView("navigation-backward");
            applyRulesToView(builder, (CssViewImpl) rootView.findViewById(R.id.button_link_back), true);
            builder.addView("navigation-forward");
            applyRulesToView(builder, (CssViewImpl) rootView.findViewById(R.id.button_link_forward), true);
            builder.addViewMulti("navigation-header primary separator");
            applyRulesToView(builder, (CssViewImpl) rootView.findViewById(R.id.separator), true);

            //search
            builder.clear();
            builder.addViewMulti("navigation-header primary");
            applyRulesToView(builder, (CssViewImpl) rootView.findViewById(R.id.toptitle_search), false);
            builder.addButton("search-close");
            applyRulesToView(builder, (CssViewImpl) rootView.findViewById(R.id.button_close), true);
            builder.addButton("search-go");
            applyRulesToView(builder, (CssViewImpl) rootView.findViewById(R.id.button_go), true);
            builder.addLabel("search-go");
            applyRulesToView(builder, (CssViewImpl) rootView.findViewById(R.id.button_go_text), true);

            //main section container
            builder.clear();
            builder.addScreen("section");
            applyRulesToView(builder, (CssViewImpl) activity.findViewById(R.id.content_main), false);
        }
    }

    /**
     * Builds rules from the builder's current path and applies them. The pop happens only when the
     * view exists, so for a null view the last pushed step stays on the path and later views are
     * matched beneath it.
     */
    public void applyRulesToView(CSSRules.Builder builder, CssViewImpl view, boolean pop) {
        if (view != null) {
            view.applyCSSRules(builder.build());
            if (pop) {
                builder.removeLast();
            }
        }
    }

    public CSSRules getInfoItemRules() {
        // Section-level rules with the current handler's attributes.
        CSSRules.Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
        builder.addScreen("section");
        return builder.build();
    }

    public void applySection(RecyclerView recyclerView, CssTextView emptyTextView, DisplayBlock section) {
        if (styleSheet != null) {
            // Section-level rules drive grid spacing, padding, background and the empty-state text
            // of the list.
            CSSRules.Builder builder = new CSSRules.Builder(styleSheet, CssViewHelper.createCSSAttributes(section));
            builder.addScreen("section");
            CSSRules rules = builder.build();
            InterCellSpacing intercellParams = rules.getInterCellSpacing();
            Padding padding = rules.getPadding();
            //handle video gallery spacing and padding
            boolean videoGalleryAsEditorial = VerveApplication.getInstance().getCAPI().getUserPreferences().getBoolean("video_gallery_as_editorial", false);
            // CSS spacing and padding are honoured only when the sheet defines a section layout
            // and the video gallery editorial preference is off.
            boolean setSpacing = (rules.getLayout() != null) && !videoGalleryAsEditorial;
            if (!setSpacing) {
                boolean isTablet = VerveUtils.isTablet();
                // Defaults: tablets get 8dp spacing and 8dp padding, and phones get 1dp spacing
                // and no padding. These replace the rule values entirely, including any padding
                // the rule set.
                int spacingDef = isTablet ? 8 : 1;
                intercellParams = new InterCellSpacing(spacingDef, spacingDef);
                int paddingDef = isTablet ? 8 : 0;
                padding = new Padding(paddingDef, paddingDef, paddingDef, paddingDef);
            }

            handleSpacingAndPadding(intercellParams, padding, recyclerView);

            Integer background = rules.getBackgroundColor();

            if (background != null) {
                // Applied before the empty-view colour check below, so that check sees this colour
                // whenever the rule sets one.
                recyclerView.setBackgroundColor(background);
            }

            // When the rule gives no text colour, the empty text takes the opposite of the list
            // background. When it gives a colour equal to the background, it is flipped the same
            // way so the text stays visible. Either flip needs a plain ColorDrawable background;
            // any other drawable leaves the text as styled.
            emptyTextView.applyCSSRules(rules);
            Integer color = rules.getColor();
            if (color == null) {
                if (recyclerView.getBackground() instanceof ColorDrawable) {
                    emptyTextView.setTextColor(ColorHelper.getOppositeColor(((ColorDrawable) recyclerView.getBackground()).getColor()));
                }
            } else {
                if (recyclerView.getBackground() instanceof ColorDrawable) {
                    int viewBackgroundColor = ((ColorDrawable) recyclerView.getBackground()).getColor();
                    if (viewBackgroundColor == color) {
                        emptyTextView.setTextColor(ColorHelper.getOppositeColor(viewBackgroundColor));
                    }
                }
            }
        }
    }

    /**
     * Each cell gets half the spacing on each side through GridItemDecoration, so neighbours end
     * up a full spacing apart. The list padding is reduced by that same half so outer cells sit
     * exactly the requested padding from the edge.
     */
    private void handleSpacingAndPadding(InterCellSpacing intercellParams, Padding padding, RecyclerView recyclerView) {
        int horizontalSpacing = 0;
        int verticalSpacing = 0;
        Context ctx = recyclerView.getContext();
        //calculate actual spacings in each cell
        if (intercellParams != null) {
            // At density 2, 8dp spacing gives 16px, and 16 / 2 = 8px per side. At density 3, 1dp
            // gives 3px and round(1.5) = 2px per side.
            horizontalSpacing = Math.round(VerveUtils.pixFromDip(intercellParams.getHorizontal(), ctx) / 2f);
            verticalSpacing = Math.round(VerveUtils.pixFromDip(intercellParams.getVertical(), ctx) / 2f);
        }

        // A new decoration is added on every call, and decorations added by earlier calls are not
        // removed here.
        recyclerView.addItemDecoration(new GridItemDecoration(horizontalSpacing, verticalSpacing));

        // Without padding the list padding is negative by half the spacing on each side. With 8dp
        // padding at density 2 and 8px half spacing, left becomes -8 + 16 = 8px.
        int left = -horizontalSpacing;
        int top = -verticalSpacing;
        int right = -horizontalSpacing;
        int bottom = -verticalSpacing;
        //calculate actual spacings from parent
        if (padding != null) {
            left += VerveUtils.pixFromDip(padding.left, ctx);
            top += VerveUtils.pixFromDip(padding.top, ctx);
            right += VerveUtils.pixFromDip(padding.right, ctx);
            bottom += VerveUtils.pixFromDip(padding.bottom, ctx);
        }
        recyclerView.setPadding(left, top, right, bottom);
    }

    public InterCellSpacing applyStoryGalleryAndGetSpacing(RecyclerView recyclerView, DisplayBlock section) {
        InterCellSpacing spacing = null;
        if (styleSheet != null) {
            // Gallery rules live under story/media-gallery-collection. Without a stylesheet
            // nothing is applied and null is returned.
            final CSSRules.Builder builder = new CSSRules.Builder(styleSheet, CssViewHelper.createCSSAttributes(section));
            builder.addScreen("story")
                    .addView("media-gallery-collection");
            CSSRules rules = builder.build();
            if (rules.getLayout() == null) {
                //Set default gallery box spacing and padding
                int spacingDef = 9;
                spacing = new InterCellSpacing(spacingDef, spacingDef);
                handleSpacingAndPadding(spacing, new Padding(spacingDef, spacingDef, spacingDef, spacingDef), recyclerView);
            } else {
                // The returned spacing is the rule's value, which the caller receives unchanged
                // and which may be null.
                spacing = rules.getInterCellSpacing();
                handleSpacingAndPadding(spacing, rules.getPadding(), recyclerView);
                Integer background = rules.getBackgroundColor();

                if (background != null) {
                    recyclerView.setBackgroundColor(background);
                }
            }
        }

        return spacing;
    }

    //infrastructure
    public void applyCollectionCellBase(CSSRules.Builder builder, CssRelativeLayout viewTypeRelativeLayout,
                                        StaticTextView collectionCellTitle, CssTextView collectionDate, CssImageView collectionCellThumbnail,
                                        ViewStub videoPlay, ViewStub photoGallery, boolean applyToParent) {
        if (styleSheet != null) {
            builder.addScreen("section")
                    .addView("collection-cell")
                    .addElement(viewTypeRelativeLayout.getElement());
            if (applyToParent) {
                viewTypeRelativeLayout.applyCSSRules(builder.build());
            }
            builder.addLabel("date");
            applyRulesToView(builder, collectionDate, true);
            builder.addLabel("title");
            // StaticTextView is styled through CssViewHelper, not applyRulesToView, so the title
            // step is popped explicitly.
            CssViewHelper.applyStaticTextViewRules(collectionCellTitle, builder.build());
            builder.removeLast();

            //Collection Cell Thumbnail
            if (collectionCellThumbnail != null) {
                builder.addImageView("thumbnail");
                applyRulesToView(builder, collectionCellThumbnail, true);

                //Play Button
                CssViewHelper.setOverlayGravityAndSize(builder, videoPlay, "video-overlay");
                CssViewHelper.setOverlayGravityAndSize(builder, photoGallery, "gallery-overlay");
            }
        }
    }

    public void applyTextOnly(CssRelativeLayout viewTypeRelativeLayout,
                              StaticTextView collectionCellTitle, CssTextView collectionCellDate) {
        if (styleSheet != null) {
            // Text-only cells style the cell root, date and title, using the same path steps as
            // applyCollectionCellBase but without a thumbnail.
            CSSRules.Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
            builder.addScreen("section")
                    .addView("collection-cell")
                    .addElement(viewTypeRelativeLayout.getElement());
            viewTypeRelativeLayout.applyCSSRules(builder.build());
            builder.addLabel("date");
            applyRulesToView(builder, collectionCellDate, true);
            builder.addLabel("title");
            CssViewHelper.applyStaticTextViewRules(collectionCellTitle, builder.build());
            builder.removeLast();
        }
    }

    public void applyBodyOnly(CssRelativeLayout viewTypeRelativeLayout, StaticTextView collectionCellBody) {
        if (styleSheet != null) {
            // Only the body label is styled here. The cell root keeps whatever was applied
            // elsewhere.
            CSSRules.Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
            builder.addScreen("section")
                    .addView("collection-cell")
                    .addElement(viewTypeRelativeLayout.getElement())
                    .addLabel("body");
            CssViewHelper.applyStaticTextViewRules(collectionCellBody, builder.build());
            builder.removeLast();
        }
    }

    public void applyOnlyPhoto(CssRelativeLayout viewTypeRelativeLayout, CssImageView collectionCellThumbnail,
                               ViewStub videoPlay, ViewStub photoGallery) {
        if (styleSheet != null) {
            // Photo-only cells style the root and, when present, the thumbnail and its video and
            // gallery overlays.
            CSSRules.Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
            builder.addScreen("section")
                    .addView("collection-cell")
                    .addElement(viewTypeRelativeLayout.getElement());
            viewTypeRelativeLayout.applyCSSRules(builder.build());

            //Collection Cell Thumbnail
            if (collectionCellThumbnail != null) {
                builder.addImageView("thumbnail");
                applyRulesToView(builder, collectionCellThumbnail, true);

                CssViewHelper.setOverlayGravityAndSize(builder, videoPlay, "video-overlay");
                CssViewHelper.setOverlayGravityAndSize(builder, photoGallery, "gallery-overlay");
            }
        }
    }

    public void applyTitlePhotoBase(CssRelativeLayout viewTypeRelativeLayout,
                                    StaticTextView collectionCellTitle, CssTextView collectionDate, CssImageView collectionCellThumbnail,
                                    ViewStub videoPlay, ViewStub photoGallery, CssLinearLayout titleDateHolder) {
        if (styleSheet != null) {
            CSSRules.Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
            // After the base styling, clear replaces the cell path with a single "collection-cell
            // text-background" view step. That rule colours the title and date holder.
            applyCollectionCellBase(builder, viewTypeRelativeLayout, collectionCellTitle, collectionDate,
                    collectionCellThumbnail, videoPlay, photoGallery, true);
            builder.clear();
            builder.addMulti(CSSElement.CSSKind.VIEW, "collection-cell text-background");
            CSSRules rules = builder.build();
            if (rules != null && titleDateHolder != null) {
                Integer textBackground = rules.getBackgroundColor();
                // A solid background colour wins. Only when none is set and the rule marks the
                // background as a gradient is the bundled gradient drawable used.
                if (textBackground != null) {
                    titleDateHolder.setBackgroundColor(textBackground);
                } else {
                    boolean isBackgroundGradient = rules.isBackgroundGradient();
                    if (isBackgroundGradient) {
                        Drawable gradient = collectionDate.getContext().getResources()
                                .getDrawable(R.drawable.feature_img_gradient);
                        if (gradient != null) {
                            CssViewHelper.setBackgroundDrawable(titleDateHolder, gradient);
                        }
                    }
                }
            }
            builder.removeLast();
        }
    }

    public void applyThumbnailBase(CssRelativeLayout viewTypeRelativeLayout,
                                   StaticTextView collectionCellTitle, CssTextView collectionDate, CssImageView collectionCellThumbnail,
                                   ViewStub videoPlay, ViewStub photoGallery, CssFrameLayout imgBox) {
        if (styleSheet != null) {
            CSSRules.Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
            // The base styling leaves the path at the cell element, so the rules built next are
            // the cell's own. Their background colour fills the image box behind the thumbnail.
            applyCollectionCellBase(builder, viewTypeRelativeLayout, collectionCellTitle, collectionDate,
                    collectionCellThumbnail, videoPlay, photoGallery, true);

            CSSRules rules = builder.build();
            if (rules != null && imgBox != null) {
                Integer imageBackground = rules.getBackgroundColor();
                if (imageBackground != null) {
                    imgBox.setBackgroundColor(imageBackground);
                }
            }
        }
    }

    public void applyTitleOverPhotoUnderlinedWithDetails(CssViewTypeRelativeLayout viewTypeRelativeLayout,
                                                         CssTextView collectionAuthor, CssTextView collectionDate,
                                                         CssView underlineView) {
        if (styleSheet != null) {
            // The date label rules are applied to the author view first and then used to colour
            // the date view's background, with the gradient drawable as fallback.
            CSSRules.Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
            builder.addScreen("section")
                    .addView("collection-cell")
                    .addElement(viewTypeRelativeLayout.getElement())
                    .addLabel("date");
            CSSRules rules = builder.build();
            collectionAuthor.applyCSSRules(rules);
            if (rules != null) {
                if (collectionDate != null) {
                    Integer textBackground = rules.getBackgroundColor();
                    if (textBackground != null) {
                        collectionDate.setBackgroundColor(textBackground);
                    } else {
                        boolean isBackgroundGradient = rules.isBackgroundGradient();
                        if (isBackgroundGradient) {
                            Drawable gradient = collectionDate.getContext().getResources()
                                    .getDrawable(R.drawable.feature_img_gradient);
                            if (gradient != null) {
                                CssViewHelper.setBackgroundDrawable(collectionDate, gradient);
                            }
                        }
                    }
                }
            }
            // After the date step is popped, the author view is styled again with byline rules and
            // the underline view with its own rules, each popping its step.
            builder.removeLast();
            builder.addLabel("byline");
            applyRulesToView(builder, collectionAuthor, true);
            builder.addView("underline");
            applyRulesToView(builder, underlineView, true);

        }
    }

    public void applyUnderline(CssViewTypeRelativeLayout viewTypeRelativeLayout, CssView underlineLine) {
        // The underline line is matched as a "underline" label under the cell element.
        CSSRules.Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
        builder.addScreen("section")
                .addView("collection-cell")
                .addElement(viewTypeRelativeLayout.getElement())
                .addLabel("underline");
        underlineLine.applyCSSRules(builder.build());
    }

    public void applySquarish(CssViewTypeRelativeLayout viewTypeRelativeLayout, FrameLayout cellMaskHolder,
                              StaticTextView collectionCellTitle, CssTextView collectionDate, CssTextView collectionAuthor,
                              CssImageView collectionCellThumbnail, ViewStub videoPlay, ViewStub photoGallery) {
        if (styleSheet != null) {
            CSSRules.Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
            // In square tablet cells, the cell rule's background colour is painted on the mask
            // holder and acts as a border colour. Date, title, byline and thumbnail then follow
            // the base cell pattern.
            builder.addScreen("section")
                    .addView("collection-cell")
                    .addElement(viewTypeRelativeLayout.getElement());
            //only for square layout on tablet, don't extract it into infrastructure
            CSSRules rules = builder.build();
            if (rules != null) {
                Integer borderColor = rules.getBackgroundColor();
                if (borderColor != null) {
                    cellMaskHolder.setBackgroundColor(borderColor);
                }
            }
            builder.addLabel("date");
            applyRulesToView(builder, collectionDate, true);
            builder.addLabel("title");
            CssViewHelper.applyStaticTextViewRules(collectionCellTitle, builder.build());
            builder.removeLast();
            builder.addLabel("byline");
            applyRulesToView(builder, collectionAuthor, true);

            //Collection Cell Thumbnail
            if (collectionCellThumbnail != null) {
                builder.addImageView("thumbnail");
                applyRulesToView(builder, collectionCellThumbnail, true);

                //Play Button
                CssViewHelper.setOverlayGravityAndSize(builder, videoPlay, "video-overlay");
                CssViewHelper.setOverlayGravityAndSize(builder, photoGallery, "gallery-overlay");
            }
        }
    }

    public void applyDetailsScreen(Activity activity, DisplayBlock section) {
        if (styleSheet != null) {
            // The details root container is styled from a single screen step with the section
            // attributes and no pop, since the builder is discarded.
            CSSRules.Builder builder = new CSSRules.Builder(styleSheet, CssViewHelper.createCSSAttributes(section));
            builder.addScreen("");
            applyRulesToView(builder, (CssViewImpl) activity.findViewById(R.id.detailsRootView), false);
        }
    }

    public void applyDetailsItem(View container, DisplayBlock section) {
        if (styleSheet != null) {
            // The content container of a details item gets story-screen rules with the section
            // attributes.
            CSSRules.Builder builder = new CSSRules.Builder(styleSheet, CssViewHelper.createCSSAttributes(section));
            builder.addScreen("story");
            applyRulesToView(builder, (CssViewImpl) container.findViewById(R.id.contentContainer), false);
        }
    }

    public void applyWebView(WebView webView, DisplayBlock section) {
        // Only the story background colour is applied to the web view. A missing rule colour
        // leaves the web view untouched.
        if (styleSheet != null && webView != null) {
            CSSRules.Builder builder = new CSSRules.Builder(styleSheet, CssViewHelper.createCSSAttributes(section));
            builder.addScreen("story");
            CSSRules rules = builder.build();
            if (rules != null) {
                Integer color = rules.getBackgroundColor();
                if (color != null) {
                    webView.setBackgroundColor(color);
                }
            }
        }
    }

    public void applyDetailsCssBridge(DisplayBlock section, WebView... webViews) {
        if (styleSheet != null) {
            // More than one web view means the first is followed by others. setBodyPadding
            // receives that as hasHeader, plus whether the view is past the first position.
            boolean hasHeader = webViews.length > 1;
            CSSRules.Builder builder = new CSSRules.Builder(styleSheet, CssViewHelper.createCSSAttributes(section));
            builder.addView("story")
                    .addView("web-content");
            CSSRules rules = builder.build();
            Padding padding = rules.getPadding();
            if (padding != null) {
                Context context = webViews[0].getContext();
                int top = VerveUtils.pixFromDip(padding.top, context);
                int right = VerveUtils.pixFromDip(padding.right, context);
                int bottom = VerveUtils.pixFromDip(padding.bottom, context);
                int left = VerveUtils.pixFromDip(padding.left, context);
                int pos = 0;
                // pos counts every array slot, including null ones, so the position flag reflects
                // the index in the argument list and not the count of loaded views.
                for (WebView webView : webViews) {
                    if (webView != null) {
                        // Padding is passed to page JavaScript as CSS pixel strings after dip
                        // conversion, for example '16px' for 8dp at density 2.
                        webView.loadUrl(String.format("javascript:setBodyPadding('%dpx', '%dpx', '%dpx', '%dpx', %b, %b);", top, right, bottom, left, hasHeader, pos > 0));
                    }
                    pos++;
                }
            }

            // removeLast drops the web-content step and an anchor element is pushed under story,
            // so the link styling is matched separately from the body padding.
            CSSRules anchorRules = builder.removeLast().add(CSSElement.CSSKind.A, "").build();
            TextDecoration textDecoration = anchorRules.getTextDecoration();
            // Builds three quoted arguments: text decoration, text colour and background colour. A
            // missing value leaves its quotes empty, so setATagStyle always receives three
            // arguments.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("'");
            if (textDecoration != null) {
                stringBuilder.append(textDecoration.getStringValue());
            }
            stringBuilder.append("'");
            stringBuilder.append(",");
            stringBuilder.append("'");
            Integer textColor = anchorRules.getColor();
            if (textColor != null) {
                stringBuilder.append(ColorHelper.getCssColorString(textColor));
            }
            stringBuilder.append("'");
            stringBuilder.append(",");
            stringBuilder.append("'");
            Integer bgColor = anchorRules.getBackgroundColor();
            if (bgColor != null) {
                stringBuilder.append(ColorHelper.getCssColorString(bgColor));
            }
            stringBuilder.append("'");
            for (WebView webView : webViews) {
                if (webView != null) {
                    webView.loadUrl(String.format("javascript:setATagStyle(%s);", stringBuilder.toString()));
                }
            }
        }
    }

    public void applyMediaGalleryInlineItem(CssFrameLayout frameLayout) {
        if (styleSheet != null) {
            // The frame is styled by its own element under the story screen. The icon then
            // replaces that element step with a "media-gallery-inline" view step.
            CSSRules.Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
            builder.addScreen("story")
                    .addElement(frameLayout.getElement());
            frameLayout.applyCSSRules(builder.build(false));

            CssImageView imgIcon = (CssImageView) frameLayout.findViewById(R.id.imgIcon);
            if (imgIcon != null) {
                builder.removeLast();
                builder.addView("media-gallery-inline");
                CSSRules rules = builder.build(false);
                imgIcon.applyCSSRules(rules);
            }
        }
    }

    public void applyDetailsPortraitSaveUnsaveActions(CssImageView saveImage, CssImageView unSaveImage, DisplayBlock section) {
        if (styleSheet != null) {
            CSSRules.Builder builder = new CSSRules.Builder(styleSheet, CssViewHelper.createCSSAttributes(section));
            builder.addScreen("story")
                    .addView("title-container");
            // One rule set, built with the save image's element, is applied to both images, so the
            // unsave image takes the styles matched for the save image.
            CSSRules rules = builder.addElement(saveImage.getElement()).build(false);
            saveImage.applyCSSRules(rules);
            unSaveImage.applyCSSRules(rules);
        }
    }

    public void applyCornerBadge(ViewGroup descriptionBox, ContentItem contentItem) {
        if (contentItem != null && descriptionBox != null) {
            //get Badge
            if (contentItem.getHighlightPosition() - 1 > -1) {
                DisplayBlock highlightBlock = VerveApplication.getInstance().getCAPI().findBlockById(contentItem.getDisplayBlockId());
                if (highlightBlock != null) {
                    String name = highlightBlock.getName();
                    if (!TextUtils.isEmpty(name)) {
                        // An existing badge is found by tag in the description box's parent and
                        // reused. Otherwise a new one is created, which keeps repeated binds of a
                        // recycled cell from stacking badges.
                        CornerBadgeView badge = (CornerBadgeView) getCornerBadge(descriptionBox);
                        boolean badgeExists = true;
                        if (badge == null) {
                            badgeExists = false;
                            badge = new CornerBadgeView(descriptionBox.getContext());
                        }

                        // The block name is shown in upper case. The tag is set every time so that
                        // a newly created badge can be found by getCornerBadge on the next bind.
                        badge.setText(name.toUpperCase());
                        if (styleSheet != null) {
                            CSSRules.Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
                            builder.addScreen("section")
                                    .addView("collection-cell")
                                    .addView("inclined-badge");
                            badge.applyCSSRules(builder.build());
                            builder.removeLast();
                        }
                        badge.setTag("CornerBadgeView");
                        if (badgeExists) {
                            badge.setVisibility(View.VISIBLE);
                        } else {
                            // A new badge is added to the description box's parent with
                            // MATCH_PARENT in both directions, so it overlays the whole cell area.
                            ViewGroup rootView = (ViewGroup) descriptionBox.getParent();
                            rootView.addView(badge, new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT));
                        }
                    }
                }
            } else {
                View badge = getCornerBadge(descriptionBox);
                if (badge != null) {
                    badge.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Returns null when the view has no parent or no descendant of the parent carries the badge
     * tag.
     */
    private View getCornerBadge(View currentView) {
        ViewGroup parent = (ViewGroup) currentView.getParent();
        return parent != null ? parent.findViewWithTag("CornerBadgeView") : null;
    }

    public CSSRules getStoryPremiumRules(DisplayBlock section) {
        // Unlike getMenuItemRules, this returns an empty CSSRules instead of null, so callers
        // always get an object.
        if (styleSheet == null) {
            return new CSSRules();
        } else {
            CSSRules.Builder builder = new CSSRules.Builder(styleSheet, CssViewHelper.createCSSAttributes(section));
            return builder.addScreen("story")
                    .addView("web-content")
                    .addView("title-container")
                    .addViewMulti("badge premium")
                    .build(false);
        }
    }

    public CSSRules getStorySponsoredRules(DisplayBlock section) {
        // Same path as the premium badge but with "badge sponsored". Without a stylesheet it also
        // returns an empty CSSRules.
        if (styleSheet == null) {
            return new CSSRules();
        } else {
            CSSRules.Builder builder = new CSSRules.Builder(styleSheet, CssViewHelper.createCSSAttributes(section));
            return builder.addScreen("story")
                    .addView("web-content")
                    .addView("title-container")
                    .addViewMulti("badge sponsored")
                    .build(false);
        }
    }

    /**
     * Returns null when there is no stylesheet or the story web-content rule sets no background
     * colour.
     */
    public Integer getStoryBackgroundColor(DisplayBlock section) {
        Integer color = null;
        if (styleSheet != null) {
            CSSRules.Builder builder = new CSSRules.Builder(styleSheet, CssViewHelper.createCSSAttributes(section));
            builder.addScreen("story")
                    .addView("web-content");
            CSSRules rules = builder.build();
            if (rules != null) {
                color = rules.getBackgroundColor();
            }
        }
        return color;
    }

    /**
     * Selected page indicator colour under story/media-gallery-paging. Null without a stylesheet
     * or without a background colour in the rule.
     */
    public Integer getMediaPagingSelectedColor() {
        Integer color = null;
        if (styleSheet != null) {
            CSSRules.Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
            builder.addView("story")
                    .addView("media-gallery-paging")
                    .addView("selected-indicator");
            color = builder.build(false).getBackgroundColor();
        }
        return color;
    }

    /**
     * Unselected page indicator colour under story/media-gallery-paging. Null without a stylesheet
     * or without a background colour in the rule.
     */
    public Integer getMediaPagingUnselectedColor() {
        Integer color = null;
        if (styleSheet != null) {
            CSSRules.Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
            builder.addView("story")
                    .addView("media-gallery-paging")
                    .addView("unselected-indicator");
            color = builder.build(false).getBackgroundColor();
        }
        return color;
    }

    /**
     * Background colour of the paging bar itself. Null without a stylesheet or without a
     * background colour in the rule.
     */
    public Integer getMediaPagingBackgroundColor() {
        Integer color = null;
        if (styleSheet != null) {
            CSSRules.Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
            builder.addView("story")
                    .addView("media-gallery-paging");
            color = builder.build(false).getBackgroundColor();
        }
        return color;
    }

    /**
     * Returns null without a stylesheet, otherwise the paging rules under the story screen for the
     * caller to apply to its text.
     */
    public CSSRules getMediaPagingTextRules() {
        CSSRules rules = null;
        if (styleSheet != null) {
            CSSRules.Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
            builder.addScreen("story")
                    .addView("media-gallery-paging");
            rules = builder.build(false);
        }
        return rules;
    }

    public void applyLandscapeStoryActions(View container) {
        if (styleSheet != null) {
            // The actions container keeps its step, so every action view below is matched beneath
            // story/story-actions-container.
            CSSRules.Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
            builder.addView("story")
                    .addView("story-actions-container");
            CssLinearLayout actionsContainer = (CssLinearLayout) container.findViewById(R.id.story_actions_container);
            applyRulesToView(builder, actionsContainer, false);

            builder.addMulti(CSSElement.CSSKind.IMAGEVIEW, "actions save");
            // Save and unsave images share one pushed step. Only the second call pops it, so both
            // get the same rules; the labels follow the same pattern.
            CssImageView saveImage = (CssImageView) container.findViewById(R.id.saveImage);
            applyRulesToView(builder, saveImage, false);
            CssImageView unsaveImage = (CssImageView) container.findViewById(R.id.unsaveImage);
            applyRulesToView(builder, unsaveImage, true);
            builder.addMulti(CSSElement.CSSKind.LABEL, "actions save");
            CssTextView saveText = (CssTextView) container.findViewById(R.id.saveText);
            applyRulesToView(builder, saveText, false);
            CssTextView unsaveText = (CssTextView) container.findViewById(R.id.unsaveText);
            applyRulesToView(builder, unsaveText, true);

            // The comment and share image and label each push and pop their own step.
            builder.addMulti(CSSElement.CSSKind.IMAGEVIEW, "actions comment");
            CssImageView commentImage = (CssImageView) container.findViewById(R.id.commentImage);
            applyRulesToView(builder, commentImage, true);
            builder.addMulti(CSSElement.CSSKind.LABEL, "actions comment");
            CssTextView commentText = (CssTextView) container.findViewById(R.id.commentText);
            applyRulesToView(builder, commentText, true);

            builder.addMulti(CSSElement.CSSKind.IMAGEVIEW, "actions share");
            CssImageView shareImage = (CssImageView) container.findViewById(R.id.shareImage);
            applyRulesToView(builder, shareImage, true);
            builder.addMulti(CSSElement.CSSKind.LABEL, "actions share");
            CssTextView shareText = (CssTextView) container.findViewById(R.id.shareText);
            applyRulesToView(builder, shareText, true);

        }
    }

    public void applyMoreArticlesTabletLandscape(View container) {
        if (styleSheet != null) {
            CSSRules.Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
            // Both related-article containers receive the same rule object built once.
            builder.addViewMulti("story related-stories-collection");
            CSSRules moreArticleRules = builder.build();
            CssViewImpl moreArticle1 = (CssViewImpl) container.findViewById(R.id.more_article1);
            moreArticle1.applyCSSRules(moreArticleRules);
            CssViewImpl moreArticle2 = (CssViewImpl) container.findViewById(R.id.more_article2);
            moreArticle2.applyCSSRules(moreArticleRules);

            //More articles title
            builder.clear().addViewMulti("story related-stories-title");

            CssViewImpl moreArticlesTitle = (CssViewImpl) container.findViewById(R.id.more_articles_title);
            moreArticlesTitle.applyCSSRules(builder.build());

            //More article item title
            builder.removeLast();
            builder.addViewMulti("story related-stories-collection")
                    .addLabel("collection-cell");

            StaticTextView moreArticle1ItemTitle = (StaticTextView) container.findViewById(R.id.more_article1_title);
            CssViewHelper.applyStaticTextViewRules(moreArticle1ItemTitle, builder.build());

            StaticTextView moreArticle2ItemTitle = (StaticTextView) container.findViewById(R.id.more_article2_title);
            CssViewHelper.applyStaticTextViewRules(moreArticle2ItemTitle, builder.build());
        }
    }

    // region Diagnostics

    private CSSAutoRefreshHandler autoRefreshHandler;

    /**
     * Receives results of remote CSS fetches. Toasts and the restart use the application context
     * because no activity is held here.
     */
    CSSAutoRefreshHandler.CssStreamCallback callback = new CSSAutoRefreshHandler.CssStreamCallback() {
        @Override
        public void onSuccess(String css) {
            Context appContext = VerveApplication.getInstance().getApplicationContext();
            // Identical text to the last loaded CSS only shows a toast. The stylesheet and screens
            // are left as they are.
            if (css.equals(cssString)) {
                Toast.makeText(appContext, "Remote CSS received. No Update!", Toast.LENGTH_SHORT).show();
            } else {
                cssString = css;
                try {
                    // The new CSS is merged over the bundled default and not over the previous
                    // merge, so rules dropped remotely fall back to the default. A parse failure
                    // leaves only the default sheet active.
                    styleSheet = defaultStyleSheet.styleSheetByMergingStyleSheet(appContext, new CSSStyleSheet(appContext, css));
                } catch (Exception e) {
                    Log.e("Verve", "CSS StyleSheet parse error!!!");
                    styleSheet = defaultStyleSheet;
                }
                Toast.makeText(appContext, "Remote CSS received.", Toast.LENGTH_SHORT).show();

                // The restart flag is stored before the navigation activity is relaunched, so that
                // activity can tell this launch came from a CSS refresh.
                SettingsManager.getInstance().setCSSAutoRefreshRestart(true);

                Intent intent = new Intent(appContext, NavigationActivity.class);
                // NEW_TASK is needed to start an activity from the application context. CLEAR_TOP
                // removes activities above an existing navigation activity so screens are rebuilt
                // with the new stylesheet.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(intent);
            }
        }

        @Override
        public void onError() {
            Context appContext = VerveApplication.getInstance().getApplicationContext();
            Toast.makeText(appContext, "Remote CSS error!", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel() {
            Context appContext = VerveApplication.getInstance().getApplicationContext();
            Toast.makeText(appContext, "Remote CSS Canceled!", Toast.LENGTH_SHORT).show();
        }
    };

    public void diagnosticsRefresh(String url) {
        // A delay of -1 marks a single fetch rather than repeating auto refresh.
        refreshDiagnosticsInternal(url, -1);
    }

    public void diagnosticsAutoRefresh(String url, int delay) {
        refreshDiagnosticsInternal(url, delay);
    }

    public void diagnosticsAutoRefresh() {
        // URL and refresh interval are read from SettingsManager. An interval of -1 stored there
        // would turn this into a single fetch.
        refreshDiagnosticsInternal(SettingsManager.getInstance().getCSSDiagnosticsUrl(), SettingsManager.getInstance().getCSSDiagnosticsRefreshTime());
    }

    private void refreshDiagnosticsInternal(String url, int delay) {
        // One CSSAutoRefreshHandler is created lazily and reused by every later refresh and by the
        // stop and progress methods.
        if (autoRefreshHandler == null)
            autoRefreshHandler = new CSSAutoRefreshHandler();

        // Any delay other than -1, zero included, starts auto refresh with that delay. Both paths
        // report to the same callback.
        if (delay != -1) {
            autoRefreshHandler.startAutoRefresh(url, delay, callback);
        } else {
            autoRefreshHandler.refresh(url, callback);
        }
    }

    public void stopDiagnosticsAutoRefresh() {
        // Does nothing if no refresh was ever requested, since the handler is only created by
        // refreshDiagnosticsInternal.
        if (autoRefreshHandler != null) {
            autoRefreshHandler.cancelAutoRefresh();
        }
    }

    public boolean isAutoRefreshInProgress() {
        // False when no refresh has ever been requested. Otherwise the handler's own state is
        // reported.
        return autoRefreshHandler != null && autoRefreshHandler.isAutoRefreshInProgress();
    }

    // end region
}
