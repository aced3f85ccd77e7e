package event;

import java.util.HashMap;
import java.util.Map;

/**
 * Base event carrying a name; subclasses fix that name in their constructor.
 */
public class Event2 {
    protected String name;

    private Map<String, Object> attributes;

    public Event2(String name) {
        this.name = name;
        this.attributes = new HashMap<>();
    }

}
