package com.garrotor.capi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON annotation that the content server attaches to an item (e.g. its ad-targeting values).
 */
public class JsObject extends JSONObject {

    public JsObject(String json) throws JSONException {
        super(json);
    }
}
