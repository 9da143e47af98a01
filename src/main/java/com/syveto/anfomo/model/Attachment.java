/*
 * Holds the link of an attachment read from a JSON object and writes it back when present. The
 * constructor passes the JSON to KHBaseObject first and then reads the link, and toJson adds the
 * link to the JSON that the base class builds.
 */
package com.syveto.anfomo.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Attachment extends KHBaseObject {

    private String _attachment;

    /**
     * A null object, or a missing or unreadable link key, leaves the link as "", so getAttachment
     * never returns null.
     */
    public Attachment(JSONObject jObject) {
        super(jObject);
        if (jObject != null) {
            try {
                _attachment = jObject.getString(JsonKey.LINK_4_ATTACHMENT.getKey());
            } catch (JSONException e) {
                _attachment = "";
            }
        } else {
            _attachment = "";
        }
    }

    public String getAttachment() {
        return _attachment;
    }

    @Override
    public JSONObject toJson() {
        JSONObject jObject = super.toJson();
        // An empty link is left out of the output rather than written as an empty value.
        if (!_attachment.equals("")) {
            try {
                jObject.put(JsonKey.LINK_4_ATTACHMENT.getKey(), _attachment);
            } catch (JSONException e) {}
        }
        return jObject;
    }

    private enum JsonKey {
        LINK_4_ATTACHMENT("khLink4Attachment");

        private final String _key;

        JsonKey(String key) {
            _key = key;
        }

        public String getKey() {
            return _key;
        }
    }

}
