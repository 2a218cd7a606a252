/*
 * Parses the ad SDK's remote configuration JSON. It keeps the raw text so the configuration can be
 * stored again, and reads only the viewability flag from it.
 */
package com.garrotor.advert.configuration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ad SDK's remote configuration; only its viewability part is read: {"viewability":{"ias":b}}.
 */
public class Configuration {

    public static class ViewabilityConfig {
        private final boolean ias;

        ViewabilityConfig(boolean ias) {
            this.ias = ias;
        }

        public boolean isIas() {
            return ias;
        }
    }

    private final String json;
    private final ViewabilityConfig viewabilityConfig;

    public Configuration(String json) throws JSONException {
        // A missing or non-object "viewability" entry gives null, and a missing "ias" gives false,
        // so "{}" yields ias false. Only malformed JSON throws.
        JSONObject viewability = new JSONObject(json).optJSONObject("viewability");
        // The exact text that was parsed is kept, so toJson returns it unchanged.
        this.json = json;
        viewabilityConfig = new ViewabilityConfig(viewability != null && viewability.optBoolean("ias"));
    }

    public ViewabilityConfig getViewabilityConfig() {
        return viewabilityConfig;
    }

    String toJson() {
        return json;
    }
}
