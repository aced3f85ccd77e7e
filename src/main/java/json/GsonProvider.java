package json;

import com.google.gson.Gson;

/**
 * One shared Gson for the long-link config parsing.
 */
public final class GsonProvider {
    private static final Gson GSON = new Gson();

    private GsonProvider() {
    }

    public static Gson getGson() {
        return GSON;
    }
}
