/*
 * Shares one default Gson instance for all JSON work; a Gson instance can be used from many
 * threads.
 */
package com.base.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class GsonHelper {

    private static final GsonHelper sInstance = new GsonHelper();

    private final Gson mGson = new Gson();

    public static GsonHelper getInstance() {
        return sInstance;
    }

    public Gson getGson() {
        return mGson;
    }

    public <T> T fromJson(String json, Class<T> clazz) {
        return mGson.fromJson(json, clazz);
    }

    public <T> T fromJson(JsonElement json, Class<T> clazz) {
        return mGson.fromJson(json, clazz);
    }

    public <T> List<T> fromListJson(String json, Class<T> clazz) {
        // Builds the List-of-clazz type at runtime because generics are erased; a plain List class
        // would yield map elements instead of clazz objects.
        return mGson.fromJson(json, TypeToken.getParameterized(List.class, clazz).getType());
    }

    public String toJson(Object object) {
        return mGson.toJson(object);
    }

    public String toFormatJson(Object object) {
        // Builds a new pretty-printing Gson on each call rather than using the shared one.
        return new GsonBuilder().setPrettyPrinting().create().toJson(object);
    }
}
