// Stand-in for Fast Android Networking's ANError (com.amitshekhar.android:android-networking, not served):
// the error handed to listeners. An HTTP error reply keeps its status code and body; with no reply the
// code is 0 and the cause is kept.
package com.androidnetworking.error;

public class ANError extends Exception {

    private String errorBody;
    private int errorCode = 0;
    private String errorDetail;

    public ANError(String errorDetail, Throwable throwable) {
        super(throwable);
        this.errorDetail = errorDetail;
    }

    public ANError(int errorCode, String errorBody) {
        super("HTTP " + errorCode);
        this.errorCode = errorCode;
        this.errorBody = errorBody;
        this.errorDetail = "responseFromServerError";
    }

    public String getErrorBody() {
        return errorBody;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDetail() {
        return errorDetail;
    }
}
