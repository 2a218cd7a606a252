/*
 * Ties together the server base URL, the edition, the local content store and an HTTP dispatcher.
 * It runs tasks on a thread pool and posts each outcome to the main looper. getHierarchy downloads
 * and parses the display-block tree plus preferences, then stores both in volatile fields that
 * other threads read. The content and lookup calls hand tasks to execute. setApiStatus turns a
 * status string into the obsolete flag, which clearHierarchy resets together with the stored
 * hierarchy.
 */
package com.garrotor.capi;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The content API: the server's base URL, the content edition (locale), the local store, the
 * hierarchy and the user preferences the server sent with it. Its calls run off the main thread
 * and report on it.
 */
public class Verve {

    /** The status a server answer carries when the app must load the hierarchy again. */
    public static final String API_STATUS_HIERARCHY_OBSOLETE = "hierarchyObsolete";

    /**
     * Used for both connecting and reading on every GET made through get, so a slow server fails
     * after 15 seconds of silence rather than hanging.
     */
    private static final int CONNECTION_TIMEOUT = 15000;

    /**
     * Bound to the main looper, so runnables posted from pool threads run on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * A cached pool creates threads as needed and reuses idle ones, so the number of tasks running
     * at once is not capped.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private final RequestDispatcher dispatcher = new RequestDispatcher();

    private final String baseUrl;

    private final Locale locale;

    private final ContentModel contentModel;

    /**
     * Volatile because it is written on a pool thread in getHierarchy and read from the main
     * thread.
     */
    private volatile DisplayBlock hierarchy;

    private volatile UserPreferences userPreferences;

    /**
     * Volatile for the same reason: it is set while server answers are handled and read from other
     * threads.
     */
    private volatile boolean hierarchyObsolete;

    public Verve(Context context, String baseUrl, Locale locale) {
        this.baseUrl = baseUrl;
        this.locale = locale;
        this.contentModel = new ContentModel(context);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public Locale getLocale() {
        return locale;
    }

    public ContentModel getContentModel() {
        return contentModel;
    }

    RequestDispatcher getRequestDispatcher() {
        return dispatcher;
    }

    /** The settings sent with the hierarchy; null until a hierarchy is loaded. */
    public UserPreferences getUserPreferences() {
        return userPreferences;
    }

    /** The root block of the loaded hierarchy, or null. */
    public DisplayBlock getHierarchy() {
        return hierarchy;
    }

    public boolean isHierarchyObsolete() {
        return hierarchyObsolete;
    }

    void setApiStatus(String status) {
        // A status that VerveUtils.isValid rejects leaves the flag as it was; any other status
        // sets it: "hierarchyObsolete " (trimmed) gives true, "ok" gives false.
        if (VerveUtils.isValid(status)) {
            hierarchyObsolete = API_STATUS_HIERARCHY_OBSOLETE.equals(status.trim());
        }
    }

    /** Forgets the hierarchy and its preferences, so that the next call loads them again. */
    public void clearHierarchy() {
        hierarchy = null;
        userPreferences = null;
        hierarchyObsolete = false;
    }

    /** Runs the task off the main thread; its result or failure is delivered on the main thread. */
    public <T> void execute(final AbstractVerveTask<T> task) {
        // Assigned before submission, so call() on the pool thread sees this instance; submitting
        // to an executor makes earlier writes visible to the task.
        task.api = this;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only Exceptions are caught and routed to failed; an Error thrown by call
                    // ends the pool thread without any callback.
                    final T result = task.call();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            task.finishedSuccessfully(result);
                        }
                    });
                } catch (final Exception e) {
                    // The failure is logged on the worker thread before it is reported on the main
                    // thread.
                    Logger.logDebug("Request failed: " + e);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            task.failed(e);
                        }
                    });
                }
            }
        });
    }

    /** Loads the hierarchy and the user preferences from the server. */
    public void getHierarchy(final HierarchyListener listener) {
        execute(new AbstractVerveTask<DisplayBlock>() {
            @Override
            public DisplayBlock call() throws Exception {
                // appendPath adds a "hierarchy" path segment to the base URL.
                XmlPullParser parser = get(Uri.parse(baseUrl).buildUpon().appendPath("hierarchy").toString());
                VerveUtils.skipToTag(parser, "hierarchy");
                DisplayBlock root = null;
                UserPreferences preferences = new UserPreferences();
                // nextTag returns START_TAG for each child of the hierarchy element and END_TAG at
                // its close, which ends the loop. Each branch must therefore leave the parser on
                // that child's end tag.
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    if ("displayBlock".equals(parser.getName())) {
                        // parseBlock stops on the block's own end tag; if several displayBlock
                        // elements appear, the last one becomes the root.
                        root = parseBlock(parser);
                    } else if ("preference".equals(parser.getName())) {
                        preferences.put(parser.getAttributeValue(null, "name"), parser.getAttributeValue(null, "value"));
                        // Moves to the preference's end tag; a preference with text content would
                        // make nextTag throw.
                        parser.nextTag();
                    } else if ("apiStatus".equals(parser.getName())) {
                        reportApiStatus(parser.nextText());
                    } else {
                        // Any unrecognised element fails the whole load rather than being skipped.
                        throw new XmlPullParserException("Unexpected <" + parser.getName() + "> in the hierarchy");
                    }
                }
                if (root == null) {
                    throw new XmlPullParserException("The hierarchy has no root block");
                }
                // The fields are set only after the whole document parsed, so a failed load leaves
                // the previous hierarchy and preferences in place.
                hierarchy = root;
                userPreferences = preferences;
                return root;
            }

            @Override
            public void finishedSuccessfully(DisplayBlock root) {
                listener.onHierarchyRecieved(root);
            }

            @Override
            public void failed(Exception e) {
                listener.onHierarchyFailed(VerveError.createFromException(e));
            }
        });
    }

    /** Gets the requests' items, cached for up to timeout ms, joined into one response. */
    public void getContent(ContentListener listener, long timeout, ContentRequest... requests) {
        execute(new GetContentTask(listener, baseUrl, timeout, requests));
    }

    /**
     * Gets the first request's items, with the first item of each other request's block as a
     * highlighted item.
     */
    public void getContentWithHighlight(ContentListener listener, long timeout, ContentRequest... requests) {
        GetContentTask task = new GetContentTask(listener, baseUrl, timeout, requests);
        task.setHandleHighlight(true);
        execute(task);
    }

    /** Finds the items by article id or link, else by title words, locally or on the server. */
    public void contentLookup(final ContentLookupRequest request, final ContentLookupListener listener) {
        execute(new AbstractVerveTask<ContentLookupResponse>() {
            @Override
            public ContentLookupResponse call() throws Exception {
                // The offline path searches only the local store for this edition and makes no
                // network call.
                if (request.isSearchOffline()) {
                    return new ContentLookupResponse(getContentModel().findContentItems(locale, request.getQuery()));
                }
                // Uri.Builder encodes the query text, so spaces and symbols in it are sent safely.
                Uri.Builder url = Uri.parse(baseUrl).buildUpon().appendPath("contentlookup")
                        .appendQueryParameter("query", request.getQuery());
                XmlPullParser parser = get(url.toString());
                VerveUtils.skipToTag(parser, "channel");
                Channel channel = new Channel();
                channel.parse(parser);
                reportApiStatus(channel.getApiStatus());
                return new ContentLookupResponse(channel.getItems());
            }

            @Override
            public void finishedSuccessfully(ContentLookupResponse response) {
                listener.onContentLookupFinished(response);
            }

            @Override
            public void failed(Exception e) {
                listener.onContentLookupFailed(VerveError.createFromException(e));
            }
        });
    }

    /** Reads the live-stream item at the URL (call it off the main thread). */
    public LiveStreamingItem loadLiveStreamingItem(String url) throws IOException, XmlPullParserException {
        // Runs on the caller's thread and blocks on the network, unlike the execute-based calls.
        XmlPullParser parser = get(url);
        VerveUtils.skipToTag(parser, "liveStreaming");
        LiveStreamingItem item = new LiveStreamingItem(parser.getAttributeValue(null, "deliveryMethod"),
                parser.getAttributeValue(null, "deliveryValue"));
        // Each child element becomes a day part read from its attributes, whatever its name.
        // Missing attributes arrive as null; LiveStreamingDayPart turns a null day into an empty
        // string, and a part like that never covers any time.
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            item.getDayParts().add(new LiveStreamingDayPart(parser.getAttributeValue(null, "day"),
                    parser.getAttributeValue(null, "from"), parser.getAttributeValue(null, "to"),
                    parser.getAttributeValue(null, "timezone")));
            // Moves to the child's end tag, so each day part must be an empty element.
            parser.nextTag();
        }
        return item;
    }

    private XmlPullParser get(String url) throws IOException, XmlPullParserException {
        HttpResponse response = dispatcher.doGet(url, CONNECTION_TIMEOUT);
        int status = response.getStatusLine().getStatusCode();
        // Any status other than 200, including other 2xx codes, is treated as a failure.
        if (status != 200) {
            VerveUtils.finished(response);
            throw new IOException("Request failed with " + status);
        }
        XmlPullParser parser = Xml.newPullParser();
        // With debug logging on, the body is logged and parsed from an in-memory copy. Passing a
        // null encoding lets the parser detect it from the document.
        parser.setInput(Logger.debugDump("Response ", response.getEntity().getContent()), null);
        return parser;
    }

    /**
     * Recursive: every nested start tag inside a block is parsed as a child block, and the loop
     * ends on this block's own end tag, where it leaves the parser for the caller.
     */
    private static DisplayBlock parseBlock(XmlPullParser parser) throws IOException, XmlPullParserException {
        DisplayBlock block = new DisplayBlock();
        block.setId(intAttribute(parser, "id"));
        block.setAdCategoryId(intAttribute(parser, "adCategoryId"));
        block.setDisplayOrder(intAttribute(parser, "displayOrder"));
        block.setHighlightPosition(intAttribute(parser, "highlightPosition"));
        block.setName(parser.getAttributeValue(null, "name"));
        block.setType(parser.getAttributeValue(null, "type"));
        block.setIconStyle(parser.getAttributeValue(null, "iconStyle"));
        block.setPartnerModuleId(parser.getAttributeValue(null, "partnerModuleId"));
        block.setXmlUrl(parser.getAttributeValue(null, "xmlUrl"));
        // Boolean.parseBoolean returns false for null, so a missing attribute means false.
        block.setHeadline(Boolean.parseBoolean(parser.getAttributeValue(null, "headline")));
        block.setInlineAdunit(Boolean.parseBoolean(parser.getAttributeValue(null, "inlineAdunit")));
        List<DisplayBlock> children = block.getDisplayBlocks();
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            DisplayBlock child = parseBlock(parser);
            // Children get their parent's id here; the root is never passed through this step and
            // keeps parentId 0.
            child.setParentId(block.getId());
            children.add(child);
        }
        return block;
    }

    /**
     * An absent attribute, or one VerveUtils.isValid rejects, gives 0; " 12 " gives 12, while
     * non-numeric text throws NumberFormatException and fails the whole hierarchy load.
     */
    private static int intAttribute(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        return VerveUtils.isValid(value) ? Integer.parseInt(value.trim()) : 0;
    }
}
