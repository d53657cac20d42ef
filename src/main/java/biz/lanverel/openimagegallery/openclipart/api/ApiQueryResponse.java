/*
 * Data holder for one query response: an Info block, a message string and a list of Payload items,
 * each with a plain getter and setter. Names not covered by a field go into a free-form map
 * through setAdditionalProperty. The payload list starts empty, so getPayload returns an empty
 * list rather than null until setPayload replaces it.
 */
package biz.lanverel.openimagegallery.openclipart.api;

import biz.lanverel.openimagegallery.Marker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApiQueryResponse implements Marker {
    private Info info;
    private String msg;
    private List<Payload> payload = new ArrayList<>();
    /**
     * A repeated key overwrites the earlier value, and getAdditionalProperties returns this live
     * map, not a copy.
     */
    private Map<String, Object> additionalProperties = new HashMap();

    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    public Info getInfo() {
        return this.info;
    }

    public String getMsg() {
        return this.msg;
    }

    public List<Payload> getPayload() {
        return this.payload;
    }

    public void setAdditionalProperty(String str, Object obj) {
        this.additionalProperties.put(str, obj);
    }

    public void setInfo(Info info) {
        this.info = info;
    }

    public void setMsg(String str) {
        this.msg = str;
    }

    public void setPayload(List<Payload> payload) {
        this.payload = payload;
    }
}
