/*
 * Turns OkHttp request and response bodies into strings and tests whether text parses as a JSON
 * object. For a null body, or when an IOException is thrown, the readers return an empty string.
 */
package app.util2;

import java.io.IOException;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okio.Buffer;

import org.json.JSONObject;

public class HttpBodyUtils {

    public static String requestBodyToString(RequestBody requestBody) {
        try {
            final Buffer buffer = new Buffer();
            if (requestBody != null) {
                requestBody.writeTo(buffer);
                return buffer.readUtf8();
            }
        } catch (IOException ignored) {}
        return "";
    }

    public static String responseBodyToString(ResponseBody responseBody) {
        try {
            final Buffer buffer = new Buffer();
            if (responseBody != null) {
                // string() reads the whole body, so this response body cannot be read again
                // afterwards.
                return responseBody.string();
            }
        } catch (IOException ignored) {}
        return "";
    }

    public static boolean isValidJson(String body) {
        try {
            // Only a JSON object parses; an array such as [1], or any exception, yields false.
            new JSONObject(body);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

}
