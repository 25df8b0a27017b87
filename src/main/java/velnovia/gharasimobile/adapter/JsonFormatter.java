package velnovia.gharasimobile.adapter;

/**
 * Passes JSON through unchanged: decode(encode(x)) is x, and an encoded text that is never decoded
 * is still valid JSON for the listeners that parse it.
 */
public class JsonFormatter {

    public JsonFormatter() {
    }

    /**
     * Identity both ways, so callers may skip or repeat either step.
     */
    public String encode(String json) {
        return json;
    }

    public String decode(String json) {
        return json;
    }
}
