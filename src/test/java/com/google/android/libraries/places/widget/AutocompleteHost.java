package com.google.android.libraries.places.widget;

import android.content.Intent;

import com.google.android.libraries.places.api.model.Place;

/** The host's (a test's) part of the stand-in place search screen: the result Intent it hands back. */
public final class AutocompleteHost {
    private AutocompleteHost() {
    }

    /** True if the Intent starts the place search screen. */
    public static boolean isSearch(Intent intent) {
        return intent.getComponent() != null && Autocomplete.ACTIVITY.equals(intent.getComponent().getClassName());
    }

    /** The result of a search in which the user chose the place. */
    public static Intent chosen(Place place) {
        return new Intent().putExtra(Autocomplete.EXTRA_PLACE, place);
    }
}
