/*
 * Holds an analytics event as two flat lists of alternating names and values: one for top-level
 * fields and one for the nested properties object. The event can be written out as an org.json
 * JSONObject or streamed through a Gson JsonWriter, with properties under the "properties" key.
 */
package com.alrolix.analytic;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsEvent implements Cloneable {
    private static final long serialVersionUID = 1840195361399231464L;
    private static final int INITIAL_SIZE = 32;
    /**
     * Top-level fields, stored as name, value, name, value; pnvs holds properties in the same
     * layout.
     */
    private final ArrayList<Object> nvs = new ArrayList<Object>(INITIAL_SIZE);
    private final ArrayList<Object> pnvs = new ArrayList<Object>(INITIAL_SIZE);

    public AnalyticsEvent() {}

    public AnalyticsEvent(String type) {
        add("event_type", type);
    }

    public void add(String name, Object value) {
        nvs.add(name);
        nvs.add(value);
    }

    public void addProp(String name, Object value) {
        pnvs.add(name);
        pnvs.add(value);
    }

    private static void addToJSONObject(ArrayList<Object> a, JSONObject jso) throws JSONException {
        // An odd size would leave a name without a value, so serialization fails instead of
        // pairing the wrong entries.
        if ((a.size() % 2) != 0) {
            throw new java.lang.RuntimeException("Bad event object, name and value arrays do not match!");
        }
        for (int i=0; i < a.size(); i+=2) {
            // A repeated name overwrites the earlier value here, while the JsonWriter path writes
            // both.
            jso.put(a.get(i).toString(), a.get(i + 1));
        }
    }

    JSONObject toJSONObject() throws JSONException {
        JSONObject jso = new JSONObject();
        addToJSONObject(nvs, jso);
        JSONObject properties = new JSONObject();
        addToJSONObject(pnvs, properties);
        // For example, add("a", 1) and addProp("b", "x") give {"a":1,"properties":{"b":"x"}}.
        jso.put("properties", properties);
        return jso;
    }


    // names and values alternate in the list; numbers are written as numbers, everything else as strings
    private static void addToJSONWriter(ArrayList<Object> a, JsonWriter jsw) throws IOException {
        if ((a.size() % 2) != 0) {
            throw new java.lang.RuntimeException("Bad event object, name and value arrays do not match!");
        }
        for (int i=0; i < a.size(); i+=2) {
            jsw.name(a.get(i).toString());
            Object value = a.get(i+1);
            if (value instanceof Number) {
                jsw.value((Number)value);
            } else {
                // Booleans also come out as strings, so true becomes "true".
                jsw.value(value == null ? "null" : value.toString());
            }
        }
    }

    JsonWriter writeTo(JsonWriter out) throws IOException {
        out.beginObject();
        addToJSONWriter(nvs, out);
        out.name("properties").beginObject();
        addToJSONWriter(pnvs, out);
        out.endObject();
        out.endObject();
        return out;
    }

    @Override
    public AnalyticsEvent clone() {
        // Only the lists are new; the value objects are shared with the original.
        AnalyticsEvent e = new AnalyticsEvent();
        e.nvs.addAll(nvs);
        e.pnvs.addAll(pnvs);
        return e;
    }

}
