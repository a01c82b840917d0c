/*
 * Login id and refresh token, fixed at construction. With no accessors, only field-level
 * serialization reads them.
 */
package com.telnelix.mobiqos.data.model;

import java.io.Serializable;

public class RefreshTokenRequest implements Serializable {

    private String loginId;
    private String refreshToken;

    public RefreshTokenRequest(String loginId, String refreshToken) {
        this.loginId = loginId;
        this.refreshToken = refreshToken;
    }
}
