// Stand-in for the Places SDK's AutocompleteActivityMode (com.google.android.libraries.places; needs
// Google Play services and Google's servers, a host program): how the search screen is shown.
package com.google.android.libraries.places.widget.model;

public enum AutocompleteActivityMode {
    OVERLAY
}
