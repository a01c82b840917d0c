package com.telnelix.mobiqos.activity.map;

import com.google.gson.reflect.TypeToken;
import com.telnelix.mobiqos.data.model.ProvinceInfo;

import java.util.ArrayList;

/**
 * The concrete type argument in the superclass stays readable through reflection at runtime.
 */
class ProvinceListType extends TypeToken<ArrayList<ProvinceInfo>> {
}
