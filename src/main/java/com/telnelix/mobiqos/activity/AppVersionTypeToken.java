/*
 * Gson type token for AppVersionInfo, used to deserialize JSON into that class.
 */
package com.telnelix.mobiqos.activity;

import com.google.gson.reflect.TypeToken;
import com.telnelix.mobiqos.data.model.AppVersionInfo;

class AppVersionTypeToken extends TypeToken<AppVersionInfo>
{
}
