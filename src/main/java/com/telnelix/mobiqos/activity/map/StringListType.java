package com.telnelix.mobiqos.activity.map;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * The concrete type argument in the superclass stays readable through reflection at runtime.
 */
class StringListType extends TypeToken<ArrayList<String>> {
}
