/*
 * Holds the fields of one bridge message and converts between them and JSON. toJson writes the
 * five fields under their own names, and parseList reads back a queue of objects with the same
 * keys. Missing keys and JSON null both become Java null on reading.
 */
package com.jalvozo.xunyu.webview;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One message of the JS bridge, in either direction: a call (handlerName, data, callbackId)
 * or the answer to one (responseId, responseData).
 */
public class BridgeMessage {
    private String callbackId;
    private String responseId;
    private String handlerName;
    private Object data;
    private Object responseData;

    public String getCallbackId() {
        return callbackId;
    }

    public void setCallbackId(String callbackId) {
        this.callbackId = callbackId;
    }

    public String getResponseId() {
        return responseId;
    }

    public void setResponseId(String responseId) {
        this.responseId = responseId;
    }

    public String getHandlerName() {
        return handlerName;
    }

    public void setHandlerName(String handlerName) {
        this.handlerName = handlerName;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Object getResponseData() {
        return responseData;
    }

    public void setResponseData(Object responseData) {
        this.responseData = responseData;
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            // Putting a null value removes the key, so fields left null are absent from the JSON
            // rather than written as null; a call carries no responseId and an answer no
            // handlerName.
            json.put("callbackId", callbackId);
            json.put("responseId", responseId);
            json.put("handlerName", handlerName);
            // data and responseData go in as they are, so a JSONObject or JSONArray stays nested
            // and a String becomes a JSON string.
            json.put("data", data);
            json.put("responseData", responseData);
        } catch (JSONException e) {
            // keys are never null
        }
        return json.toString();
    }

    /**
     * Reads the page's queue: a JSON array of messages (or its text).
     */
    public static List<BridgeMessage> parseList(Object queue) throws JSONException {
        List<BridgeMessage> list = new ArrayList<>();
        // A null queue gives an empty list; malformed text throws JSONException to the caller.
        if (queue == null) {
            return list;
        }
        JSONArray array = queue instanceof JSONArray ? (JSONArray) queue : new JSONArray(queue.toString());
        for (int i = 0; i < array.length(); i++) {
            Object item = array.get(i);
            // Each entry may likewise be an object or its text.
            JSONObject json = item instanceof JSONObject ? (JSONObject) item : new JSONObject(item.toString());
            BridgeMessage message = new BridgeMessage();
            message.callbackId = text(json, "callbackId");
            message.responseId = text(json, "responseId");
            message.handlerName = text(json, "handlerName");
            message.data = value(json, "data");
            message.responseData = value(json, "responseData");
            list.add(message);
        }
        return list;
    }

    private static Object value(JSONObject json, String key) {
        Object value = json.opt(key);
        // opt gives null for a missing key and JSONObject.NULL for an explicit null; both come out
        // as null.
        return value == JSONObject.NULL ? null : value;
    }

    private static String text(JSONObject json, String key) {
        Object value = value(json, key);
        // Values that are not strings are turned into text: a numeric callbackId 7 reads as "7".
        return value == null ? null : value.toString();
    }
}
