/*
 * Holds a reply's status code, user name, message and an untyped payload that the accessors cast
 * to JSON.
 */
package app.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiResponse {
    public int code;
    public String userName;
    public String message;
    public Object payload;

    /**
     * Throws ClassCastException when the payload is not a JSONArray; a null payload returns null.
     */
    public JSONArray asArray() {
        return ((JSONArray)payload);
    }

    public JSONObject asObject() {
        return ((JSONObject)payload);
    }
}
