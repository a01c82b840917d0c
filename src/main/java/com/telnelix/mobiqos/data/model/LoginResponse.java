/*
 * Login response: Gson reads the "Data" object into the inner Data class, whose "User" key becomes
 * a UserProfile.
 */
package com.telnelix.mobiqos.data.model;

import app.model.UserProfile;

import com.google.gson.annotations.SerializedName;

public class LoginResponse extends BaseModel {

    @SerializedName("Data")
    private Data data = null;

    public Data getData() {
        return data;
    }

    public class Data {

        @SerializedName("User")
        private UserProfile user;

        public UserProfile getUser() {
            return user;
        }
    }
}
