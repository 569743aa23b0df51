/*
 * JsonSerialize wraps the object with JSONObject.wrap. Only a JSONArray result is pretty-printed,
 * so a map prints on one line even when prettyFormat is set.
 */
package com.brineria.gameworks_payment_java.utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utility
{
    /**
     * Writes an array or collection as JSON text, indented by two spaces when
     * prettyFormat is set.
     */
    public static String JsonSerialize(Object obj, boolean prettyFormat) {
        Object json = JSONObject.wrap(obj);
        try {
            if (prettyFormat && json instanceof JSONArray) return ((JSONArray) json).toString(2);
        } catch (JSONException e) {
            GLog.LogError("JsonSerialize: " + e.getMessage());
        }
        // Also the fallback after a formatting error; when wrap yields null this gives the text
        // "null".
        return String.valueOf(json);
    }
}
