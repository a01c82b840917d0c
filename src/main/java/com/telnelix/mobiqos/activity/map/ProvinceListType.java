package com.telnelix.mobiqos.activity.map;

import com.google.gson.v.a_2;
import com.telnelix.mobiqos.data.model.ProvinceInfo;

import java.util.ArrayList;

/**
 * The concrete type argument in the superclass stays readable through reflection at runtime; the
 * constructor ignores its argument.
 */
class ProvinceListType extends a_2<ArrayList<ProvinceInfo>> {

    @SuppressWarnings("WeakerAccess")
    ProvinceListType(TrackMapFragment o) {
    }
}
