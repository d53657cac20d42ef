/*
 * Converts an Unsplash JSON reply into a SearchResponse whether the reply is a search object or a
 * bare array of photos, so endpoints that return plain lists can still be read as a
 * SearchResponse.
 */
package biz.lanverel.openimagegallery.unsplash;

import biz.lanverel.openimagegallery.unsplash.model.Photo;
import biz.lanverel.openimagegallery.unsplash.model.SearchResponse;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class UnsplashResponseDeserializer implements JsonDeserializer<SearchResponse> {

    @Override
    public SearchResponse deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) {
        return parseResponse(je, type, jdc);
    }

    // a bare array of photos is wrapped into a response with fixed paging values
    public SearchResponse parseResponse(JsonElement json, Type container, JsonDeserializationContext context) {
        // A fresh Gson without this deserializer registered is used, so parsing SearchResponse
        // here does not call back into this class.
        Gson gson = new Gson();

        if (json.isJsonArray()) {
            Type dataType = new TypeToken<List<Photo>>() {
            }.getType();

            List<Photo> photos = gson.fromJson(json, dataType);
            SearchResponse searchResponse = new SearchResponse();
            searchResponse.setResults(photos);
            // Lists carry no paging data, so fixed totals of 10000 items, 1000 pages and 30 per
            // page are supplied for the paging code.
            searchResponse.setTotal(10000);
            searchResponse.setTotalPages(1000);
            searchResponse.setPerPage(30);

            return searchResponse;
        } else {
            return gson.fromJson(json, SearchResponse.class);
        }
    }
}
