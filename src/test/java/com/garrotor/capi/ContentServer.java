package com.garrotor.capi;

import com.garrotor.droid.sideline.managers.ContentApiManager;
import com.garrotor.droid.sideline.v2.VerveApplication;
import com.garrotor.stubs.Screens;
import com.garrotor.stubs.StubServer;

import java.io.IOException;
import java.lang.reflect.Field;

/**
 * Test helper: starts the stand-in server, points the content API at it, and captures the
 * result a content API listener gets on the main thread; resets singletons between tests.
 */
public class ContentServer {

    public static StubServer start() throws IOException {
        StubServer stub = StubServer.start(0);
        VerveApplication.getInstance().getConfiguration().getProperties()
                .setProperty(ContentApiManager.BASE_URL_SETTING, stub.base() + "/capi");
        return stub;
    }

    /** Loads the hierarchy from the server and waits for it. */
    public static DisplayBlock hierarchy() throws Exception {
        Result result = new Result();
        VerveApplication.getInstance().getCAPI().ensureHierarchy(result);
        return result.await();
    }

    /** Drops a singleton (its static field "instance"), which outlives the previous test's application. */
    public static void reset(Class<?> singleton) throws Exception {
        Field instance = singleton.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The local store and edition the app's content API uses. */
    public static ContentModel model() {
        return new ContentModel(VerveApplication.getInstance());
    }

    public static Locale locale() {
        return new Locale(java.util.Locale.getDefault().toString());
    }

    public static DisplayBlock block(int id, String name) {
        DisplayBlock block = new DisplayBlock();
        block.setId(id);
        block.setName(name);
        block.setType("news");
        return block;
    }

    /** Catches what a listener gets: a response, or a VerveError. */
    public static class Result implements ContentListener, ContentLookupListener, HierarchyListener,
            ContentApiManager.LiveStreamingItemCallback {

        private Object value;

        @Override public void onContentRecieved(ContentResponse response) { value = response; }
        @Override public void onContentFailed(VerveError error) { value = error; }
        @Override public void onContentLookupFinished(ContentLookupResponse response) { value = response; }
        @Override public void onContentLookupFailed(VerveError error) { value = error; }
        @Override public void onHierarchyRecieved(DisplayBlock root) { value = root; }
        @Override public void onHierarchyFailed(VerveError error) { value = error; }
        @Override public void onLiveStreamingItemRecieved() { value = Boolean.TRUE; }
        @Override public void onLiveStreamingItemFailed() { value = Boolean.FALSE; }

        /** Runs the main looper until the result arrives. */
        @SuppressWarnings("unchecked")
        public <T> T await() throws Exception {
            Screens.waitFor("a result", () -> value != null);
            return (T) value;
        }
    }
}
