// Stand-in for Fast Android Networking's Priority (com.amitshekhar.android:android-networking, not served):
// the priority a request is given; the request keeps it.
package com.androidnetworking.common;

public enum Priority {
    MEDIUM,
    HIGH
}
