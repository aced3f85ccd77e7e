/*
 * Named message carrying a JSON payload for MessageCenter to route by name.
 */
package app.message;

import org.json.JSONObject;

public class Message2 {
    private final String tag = "Message0";

    public String name;
    public JSONObject data = new JSONObject();

    public Message2(String name) {
        this.name = name;
    }
}
