/*
 * Turns JSON text into an instance of a given class, reusing one shared Gson.
 */
package app.selnelin.android.util;

import com.google.gson.Gson;

public class JsonSerializer {

    private static final Gson gson = new Gson();

    public static <T> T deserialize(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

}
