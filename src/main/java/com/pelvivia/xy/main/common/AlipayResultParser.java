package com.pelvivia.xy.main.common;

import org.json.JSONException;
import org.json.JSONObject;

/** Reads Alipay's pay result text (JSON), whose answer sits under the method's response key. */
public class AlipayResultParser {
    public static JSONObject parse(String resultInfo, String key) throws JSONException {
        return new JSONObject(resultInfo).getJSONObject(key);
    }
}
