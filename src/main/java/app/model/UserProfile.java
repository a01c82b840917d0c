/*
 * Holds a user's account data as a plain bean that Gson fills from JSON, with one getter and one
 * setter for each field and no logic beyond storing values.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson reads Email, FullName, Token and Id from those capitalised JSON keys. The remaining fields
 * use their own field names as keys. savePassword stays false when the key is absent.
 */
public class UserProfile {
    @SerializedName("Email")
    private String email;
    @SerializedName("FullName")
    private String fullName;
    @SerializedName("Token")
    private String token;
    @SerializedName("Id")
    private String id;
    private String userName;
    private String password;
    /**
     * Kept as a free-form string; nothing here checks which values it may take.
     */
    private String permission;

    private boolean savePassword;

    /**
     * Gson can build the object through this constructor, which leaves every string null and
     * savePassword false until matching keys are read.
     */
    public UserProfile() { }

    public String getEmail() {
        return email;
    }

    public String getFullName() {
        return fullName;
    }

    public String getPassword() {
        return password;
    }

    public String getToken() {
        return token;
    }

    public String getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public String getPermission() {
        return permission;
    }

    public boolean isSavePassword() {
        return savePassword;
    }

    /**
     * Setters store what they are given without checks, so null or empty strings are kept as they
     * are and later read back unchanged by the getters.
     */
    public void setEmail(String email) {
        this.email = email;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSavePassword(boolean savePassword) {
        this.savePassword = savePassword;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }
}
