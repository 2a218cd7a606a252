/*
 * Loads content lists for one or more display blocks. A block's first page comes from the local
 * content model while it was fetched within the timeout, and everything else is fetched from the
 * server. call() splits the requests into cached and network ones, then sends either one GET for a
 * single block or one XML POST covering several. It parses the returned channel and stores
 * first-page results in the model. The responses are then merged into one list, or, with highlight
 * handling on, into the lead block's response carrying one highlighted item per other block.
 */
package com.garrotor.capi;

import android.net.Uri;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.entity.StringEntity;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class GetContentTask extends AbstractVerveTask<ContentResponse> {

    /**
     * Default cache lifetime in milliseconds, used by the three-argument constructor, so a block
     * fetched less than a minute ago is read from the model.
     */
    private static final int CACHE_TIMEOUT = 60000;

    /**
     * Every constructor assigns this, so the initial -1 is never what processRequest compares
     * against.
     */
    private long timeout = -1;

    /**
     * Element 0 is the lead block: join labels the merged result with it and
     * joinWithHighlightedContent treats it as the main block, so the array must not be empty.
     */
    private final ContentRequest[] requests;

    private final ContentListener listener;

    private String baseUrl;

    /**
     * Set through setHandleHighlight; when true, even a single network request goes through the
     * batched path so that highlights can be built.
     */
    private boolean handleHighlight;

    public GetContentTask(ContentListener listener, String baseUrl, ContentRequest[] requests) {
        this.listener = listener;
        this.requests = requests;
        this.baseUrl = baseUrl;
        this.timeout = CACHE_TIMEOUT;
    }

    /**
     * Same as the three-argument form but with a caller-chosen cache lifetime in milliseconds;
     * zero or less sends first-page requests to the network unless the stored update time lies in
     * the future.
     */
    public GetContentTask(ContentListener listener, String baseUrl, long timeout, ContentRequest[] requests) {
        this(listener, baseUrl, requests);
        this.timeout = timeout;
    }

    @Override
    public void finishedSuccessfully(ContentResponse response) {
        listener.onContentRecieved(response);
    }

    @Override
    public void failed(Exception e) {
        // The exception is wrapped into a VerveError before it reaches the listener, so the
        // listener never sees the raw exception type.
        listener.onContentFailed(VerveError.createFromException(e));
    }

    @Override
    public ContentResponse call() throws Exception {

        // The block summary is only built when debug logging is on, since it walks every request.
        if (Logger.isDebugEnabled()) {
            StringBuilder names = new StringBuilder("Getting content for ");

            for (ContentRequest req : requests) {
                names.append(req.getDisplayBlock().getName() + " [" + req.getDisplayBlock().getId() + " ][max: "
                        + req.getItemCount() + "]");
            }

            Logger.logDebug(names.toString());
        }

        // first process all cached responses and make list of results to get
        // from net
        List<ContentResponse> cachedData = new ArrayList<ContentResponse>();
        // Requests with no usable cached response, kept in their original order so that parse can
        // match its results back to them.
        List<ContentRequest> networkRequests = new ArrayList<ContentRequest>();
        for (ContentRequest request : requests) {
            ContentResponse response = processRequest(request);
            if (response != null) {
                cachedData.add(response);
            } else {
                networkRequests.add(request);
            }
        }

        ContentResponse response;
        // In highlight mode one network request still counts as several, so its result is joined
        // with highlights instead of being returned raw.
        boolean isSingleRequest = (networkRequests.size() == 1 && !handleHighlight);

        // all data cached already - use it
        if (!isSingleRequest && networkRequests.isEmpty()) {
            if (handleHighlight) {
                response = joinWithHighlightedContent(cachedData);
            } else {
                response = join(cachedData);
            }
            Logger.logDebug("All in cache " + response.getItemCount());

        } else {
            List<ContentResponse> ret;

            try {
                // One uncached block without highlights uses the GET endpoint; anything else,
                // including one block in highlight mode, is batched into a single POST.
                if (isSingleRequest) {
                    ContentRequest request = networkRequests.get(0);

                    ret = parse(createSingleRequest(request), networkRequests);

                } else {
                    ret = parse(multipleFeedContentListing(networkRequests), networkRequests);

                }

                // made a network request successfully
            } catch (IOException ex) {
                // The offline fallback only covers first-page requests that allow offline use.
                // Other requests are left out of the result. The exception is rethrown if nothing
                // qualified, any qualifying cache is empty, or, with highlights, the lead block did
                // not qualify (the highlights have no list to join). Non-200 replies arrive here as
                // IOException; XmlPullParserException does not and goes straight to failed().
                ret = new ArrayList<ContentResponse>();
                // try to get data from cache
                boolean throwEx = false;
                for (ContentRequest request : networkRequests) {
                    if (request.isAllowOffline() && request.getPageNum() == 0) {
                        Logger.logDebug("Requesting data from cache");
                        // Unlike processRequest, this read ignores the cache age, so stored items
                        // of any age are used when the network fails.
                        ContentResponse cached = getContentModel().getContentItems(api.getLocale(),
                                request.getDisplayBlock());
                        if (cached.getItemCount() == 0) {
                            // we will throw the exception
                            throwEx = true;
                        } else {
                            ret.add(cached);
                        }
                    } else if (handleHighlight && request == requests[0]) {
                        throwEx = true;
                    }
                }

                if (ret.isEmpty() || throwEx) {
                    throw ex;
                }

            }

            // add cached data
            if (!cachedData.isEmpty()) {
                // Cached responses go after the network ones, so in join the network items are
                // added first and win any title clash.
                ret.addAll(cachedData);
            }

            // The single-request case takes the first entry, which is the block's network response
            // or its offline fallback.
            response = isSingleRequest ? ret.get(0)
                    : (handleHighlight ? joinWithHighlightedContent(ret) : join(ret));
        }

        return response;
    }

    /**
     * @return Null if data not in cache or cache expired, valid response
     *         otherwise
     */
    private ContentResponse processRequest(ContentRequest request) {
        ContentModel model = getContentModel();
        DisplayBlock block = request.getDisplayBlock();
        Locale locale = api.getLocale();

        ContentResponse response;
        // these two blocks are always served from the model, regardless of cache age
        if (block.getId() == 8951 || block.getId() == 8953) {

            response = model.getContentItems(locale, block);
        } else if (request.getPageNum() == 0) {
            long now = System.currentTimeMillis();
            Date lastUpdate = model.getLastContentRequest(locale, block);

            // With timeout 60000, an update 45000 ms ago returns the stored items and one 70000 ms
            // ago returns null so the block is fetched; a block with no stored date is also
            // fetched.
            if (lastUpdate != null && now - lastUpdate.getTime() < timeout) {
                Logger.logDebug("Cache not yet expired, ttl:" + (now - lastUpdate.getTime()) + " ms");
                // cache not expired get data
                response = model.getContentItems(locale, block);
            } else {
                // cache expired
                response = null;
            }
        } else {
            // only request first page from the cache
            response = null;
        }

        return response;
    }

    /**
     * Join list of ContentResponses into single one
     */
    private ContentResponse join(Collection<ContentResponse> responses) {
        // Ends as the newest update time among the responses; a null date is replaced by the next
        // one seen, so a first response with no date does not hide later dates.
        Date lastUpdate = null;
        ContentRequest lead = requests[0];
        // Titles already taken; a later item with the same title is dropped, so the response
        // listed first wins.
        Set<String> duplicatesCheck = new TreeSet<String>();

        List<ContentItem> items = new ArrayList<ContentItem>();
        for (ContentResponse cr : responses) {
            Date update = cr.getLastUpdate();
            if (lastUpdate == null || (update != null && lastUpdate.before(update))) {

                lastUpdate = update;
            }

            // Example: a headline response with titles A and B, followed by a non-headline one
            // with B and C, adds A, B, then only C, and only the slice from index 2 is sorted.
            int startIndex = items.size();
            for (ContentItem item : cr.getItems()) {
                if (duplicatesCheck.add(item.getTitle())) {
                    // add if not duplicate
                    items.add(item);
                }
            }

            // Only the slice this response added is sorted, so headline order and the grouping by
            // block stay intact.
            if (!cr.getDisplayBlock().isHeadline()) {
                // if not headline, sort by date, since they will not be in order
                // when joined
                Collections.sort(items.subList(startIndex, items.size()), new PublishDateComparator());
            }
        }

        // The merged list carries the lead block of the whole task, not the block of any single
        // response.
        return new ContentResponse(lead.getDisplayBlock(), items, lastUpdate);
    }

    /**
     * Must be called before the task runs, because call reads the flag both to pick the request
     * path and to choose the join.
     */
    void setHandleHighlight(boolean handleHighlight) {
        this.handleHighlight = handleHighlight;
    }

    private ContentResponse joinWithHighlightedContent(List<ContentResponse> responses) {
        // The lead block's response becomes the main list, and each other response contributes one
        // highlighted item.
        int mainBlockId = requests[0].getDisplayBlock().getId();
        // The first response whose block matches the lead id is used; any later match is ignored.
        ContentResponse mainResponse = getMainResponse(responses, mainBlockId);

        List<ContentItem> highlightedItems = new ArrayList<ContentItem>();

        for (ContentResponse response : responses) {
            DisplayBlock block = response.getDisplayBlock();
            if (block.getId() != mainBlockId) {

                ContentItem highlightedItem;
                if (response.getItemCount() > 0) {
                    // The block's first item stands in for the whole block.
                    highlightedItem = response.getItemAt(0).duplicate();
                } else {
                    // An empty block still gets a placeholder item with its id and name, so it
                    // keeps its highlight slot.
                    highlightedItem = new ContentItem();
                    highlightedItem.setDisplayBlockId(block.getId());
                    highlightedItem.setTitle(block.getName());
                }

                highlightedItem.setHighlightPosition(block.getHighlightPosition());
                highlightedItems.add(highlightedItem);

            }

        }

        // With no other blocks the main response is returned without setting highlighted items.
        if (highlightedItems.size() > 0) {
            mainResponse.setHighlightedItems(highlightedItems);
        }

        return mainResponse;

    }

    private ContentResponse getMainResponse(List<ContentResponse> responses, int id) {
        ContentResponse response = null;
        for (ContentResponse resp : responses) {
            if (resp.getDisplayBlock().getId() == id) {
                response = resp;
                break;
            }
        }
        return response;
    }

    /**
     * Sends a GET to baseUrl/contentlist/db_<id> with the request's connection timeout. Example:
     * block 12, count 5 and page 0 give .../contentlist/db_12?itemCount=5&pageNum=0, while a
     * negative count or page leaves that parameter out.
     */
    private HttpResponse createSingleRequest(ContentRequest request) throws IOException, XmlPullParserException {
        DisplayBlock block = request.getDisplayBlock();

        Uri.Builder urlBuilder = Uri.parse(baseUrl).buildUpon();
        urlBuilder.appendEncodedPath("contentlist/");

        urlBuilder.appendPath("db_" + block.getId());

        if (request.getItemCount() >= 0) {
            urlBuilder.appendQueryParameter("itemCount", String.valueOf(request.getItemCount()));
        }
        if (request.getPageNum() >= 0) {
            urlBuilder.appendQueryParameter("pageNum", String.valueOf(request.getPageNum()));
        }

        // The postal code is sent only for local news blocks and only when VerveUtils accepts it
        // as valid.
        if ("localNewsModule".equals(block.getType())
                && VerveUtils.isValid(request.getPostalCode())) {
            Logger.logDebug("Requesting local news for postal code:" + request.getPostalCode());
            urlBuilder.appendQueryParameter("postal_code", request.getPostalCode());
        }

        return getRequestDisptacher().doGet(urlBuilder.toString(), request.getConnectionTimeout());
    }

    /**
     * Posts one XML body to baseUrl/multilist. It holds a multipleFeedRequest element with version
     * 1.0, containing one feedCategory per block with type displayBlock, the block id and, when
     * non-negative, the item count.
     */
    public HttpResponse multipleFeedContentListing(List<ContentRequest> requests) throws IOException {
        XmlSerializer requestBuilder = Xml.newSerializer();

        StringWriter writer = new StringWriter();
        requestBuilder.setOutput(writer);
        requestBuilder.startDocument(null, true);
        String namespace = null;

        requestBuilder.startTag(namespace, "multipleFeedRequest").attribute(namespace, "version", "1.0");
        requestBuilder.startTag(namespace, "feedCategories");

        for (ContentRequest cr : requests) {
            DisplayBlock block = cr.getDisplayBlock();
            int count = cr.getItemCount();
            requestBuilder.startTag(namespace, "feedCategory")
            .attribute(namespace, "type", "displayBlock").attribute(namespace, "id", String.valueOf(block.getId()));
            if (count >= 0) {
                requestBuilder.attribute(namespace, "itemCount", String.valueOf(count));
            }
            requestBuilder.endTag(namespace, "feedCategory");
        }

        requestBuilder.endTag(namespace, "feedCategories");
        requestBuilder.endTag(namespace, "multipleFeedRequest");
        requestBuilder.endDocument();
        requestBuilder.flush();

        Uri.Builder urlBuilder = Uri.parse(baseUrl).buildUpon();
        urlBuilder.appendPath("multilist");

        VerveHttpPost request = new VerveHttpPost(urlBuilder.build().toString());
        // The whole batch uses the first request's connection timeout, so the list must not be
        // empty.
        request.setTimeout(requests.get(0).getConnectionTimeout());
        request.setEntity(new StringEntity(writer.toString()));
        request.setHeader("Content-Type", "application/xml");
        return getRequestDisptacher().doPost(request);
    }

    /**
     * Builds one response per network request, in the same order, from the channel items whose
     * display block id matches; items matching no request are dropped. Page-0 results go through
     * the model's updateContentItems and its returned response is used, while later pages are
     * built here with the current date and marked uncached.
     */
    private List<ContentResponse> parse(HttpResponse response, List<ContentRequest> networkRequests) throws IOException,
            XmlPullParserException {

        ContentModel model = getContentModel();
        List<ContentResponse> responses = new ArrayList<ContentResponse>(networkRequests.size());

        try {
            StatusLine status = response.getStatusLine();
            int statusCode = status.getStatusCode();
            // Any status other than 200 becomes an IOException after the body is dumped, so call's
            // offline fallback handles it.
            if (statusCode != HttpStatus.SC_OK) {
                Logger.debugDump("Failed", getStream(response));
                throw new IOException("Request failed with " + status.getStatusCode());
            }

            InputStream stream = Logger.debugDump("Content response ", getStream(response));

            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(stream, null);

            VerveUtils.skipToTag(parser, "channel");
            Channel channel = new Channel();
            channel.parse(parser);

            List<ContentItem> items = channel.getItems();

            // The first request's page number decides how every result in the batch is stored.
            int pageNum = networkRequests.get(0).getPageNum();

            for (ContentRequest request : networkRequests) {
                List<ContentItem> contentItems = new ArrayList<ContentItem>();
                for (ContentItem item : items) {
                    if (item.getDisplayBlockId() == request.getDisplayBlock().getId()) {
                        contentItems.add(item);
                    }
                }

                if (pageNum == 0) {
                    responses.add(model.updateContentItems(getApi().getLocale(), request.getDisplayBlock(), contentItems));
                } else {
                    model.checkSavedContentItems(contentItems);
                    ContentResponse contentResponse = new ContentResponse(request.getDisplayBlock(), contentItems,
                            new Date());
                    contentResponse.setPageNum(request.getPageNum());
                    contentResponse.setCached(false);
                    responses.add(contentResponse);
                }
            }

            reportApiStatus(channel.getApiStatus());
        } finally {
            VerveUtils.finished(response);
        }

        return responses;
    }
}
