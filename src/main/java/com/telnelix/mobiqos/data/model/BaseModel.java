/*
 * Serializable base for server replies. Gson maps the capitalized JSON keys onto private fields
 * through @SerializedName. The class has only getters, so values arrive through deserialization or
 * subclasses.
 */
package com.telnelix.mobiqos.data.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BaseModel implements Serializable {
    /**
     * An absent Code key leaves the int at 0, while absent string keys stay null.
     */
    @SerializedName("Code")
    private int code;
    @SerializedName("Credentials")
    private String credentials = null;
    @SerializedName("Message")
    private String message = null;
    @SerializedName("Method")
    private String method = null;
    @SerializedName("Username")
    private String username = null;
    @SerializedName("Version")
    private String version = null;

    public int getCode() {
        return this.code;
    }

    public String getCredentials() {
        return this.credentials;
    }

    public String getMessage() {
        return this.message;
    }

    public String getMethod() {
        return this.method;
    }

    public String getUsername() {
        return this.username;
    }

    public String getVersion() {
        return this.version;
    }
}
