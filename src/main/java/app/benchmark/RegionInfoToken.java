package app.benchmark;

import com.google.gson.reflect.TypeToken;
import com.telnelix.mobiqos.data.model.RegionInfo;

/**
 * Subclassing fixes RegionInfo as the type argument for Gson to read.
 */
class RegionInfoToken extends TypeToken<RegionInfo> {
}
