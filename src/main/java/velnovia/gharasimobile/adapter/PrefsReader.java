package velnovia.gharasimobile.adapter;

import android.content.Context;

/**
 * Returns the text it is given. Its callers store the result as the general prefs un/up, which
 * ServerTask also writes in plain text and FingerprintAuth reads back as is.
 */
public class PrefsReader {
    private Context context;

    public PrefsReader(Context context) {
        this.context = context;
    }

    /**
     * Identity: the value comes back unchanged, so un/up are stored exactly as typed.
     */
    public String read(String value) {
        return value;
    }
}
