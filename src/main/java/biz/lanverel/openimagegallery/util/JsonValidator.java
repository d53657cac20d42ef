/*
 * Reports whether a string parses as JSON by having Gson decode it into a generic Object; a syntax
 * error is logged and gives false.
 */
package biz.lanverel.openimagegallery.util;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public final class JsonValidator {

    private static final Gson gson = new Gson();

    public static boolean isValidJson(String json) {
        try {
            gson.fromJson(json, Object.class);
            return true;
        } catch(JsonSyntaxException e) {
            Crashlytics.logException(e);
            return false;
        }
    }

}
