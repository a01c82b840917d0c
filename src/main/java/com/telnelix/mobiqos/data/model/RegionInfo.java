/*
 * Region with a province, a district, a centre point and boundary rings held as JSON text.
 */
package com.telnelix.mobiqos.data.model;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.json.JSONArray;

public class RegionInfo {
	
	public Long Id;
	public String Province, District;
	public Double Lat, Lng;
	public String Coordinates;
	
	/**
	 * Parses Coordinates as an array of rings, each a flat list of longitude then latitude. For
	 * example, [[105.8,21.0,105.9,21.1]] gives one ring of LatLng(21.0,105.8) and
	 * LatLng(21.1,105.9). Any exception is logged, and the rings completed so far are returned.
	 */
	public ArrayList<ArrayList<LatLng>> getCoordArray() {
		ArrayList<ArrayList<LatLng>> listCoord = new ArrayList<ArrayList<LatLng>>();		
		try {
			JSONArray aCoord = new JSONArray(Coordinates);
			for (int i = 0; i < aCoord.length(); i++) {
				ArrayList<LatLng> listCell = new ArrayList<LatLng>();
				JSONArray pairItm = aCoord.getJSONArray(i);
				for (int k = 0; k < pairItm.length(); k = k + 2) {
					double Lng = pairItm.getDouble(k);
					double Lat = pairItm.getDouble(k + 1);
					listCell.add(new LatLng(Lat, Lng));
				}
				listCoord.add(listCell);
			}
		} catch (Exception ex) {
			Log.e("getCoordArray", ex.toString());
		}
		return listCoord;
	}
}
