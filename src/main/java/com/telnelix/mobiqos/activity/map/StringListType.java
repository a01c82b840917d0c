package com.telnelix.mobiqos.activity.map;

import com.google.gson.v.a_2;

import java.util.ArrayList;

/**
 * The concrete type argument in the superclass stays readable through reflection at runtime; the
 * constructor ignores its argument.
 */
class StringListType extends a_2<ArrayList<String>> {

    @SuppressWarnings("WeakerAccess")
    StringListType(TrackMapFragment o) {
    }
}
