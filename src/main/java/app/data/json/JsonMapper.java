/*
 * Converts objects to and from JSON with Gson. Every instance uses one static Gson, which is built
 * on first use and built again on the next call after reset().
 */
package app.data.json;

import com.google.gson.Gson;

/**
 * Maps objects to and from JSON through one shared Gson, which reset() drops.
 */
public class JsonMapper {

    private static Gson gson;

    private static Gson getGson() {
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }

    public static void reset() {
        gson = null;
    }

    public String toJson(Object object) {
        return getGson().toJson(object);
    }

    public <T> T fromJson(String json, Class<T> type) {
        return getGson().fromJson(json, type);
    }
}
