/*
 * Site record kept entirely as strings that default to empty: a position, a cell list and cell
 * outlines. The helpers parse these strings into map coordinates and cell lists. Each helper
 * returns null on empty input or on any failure instead of throwing.
 */
package com.telnelix.mobiqos.data.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;

public class SiteDataInfo {
	private static final long serialVersionUID = 1L;
	public String Longitude = "", Latitude = "", Is4g = "", Cells = "", SiteKey = "", Coordinates = "";

	@Override
	public String toString() {
		return "SiteDataInfo{" +
				"SiteKey='" + SiteKey + '\'' +
				", Longitude='" + Longitude + '\'' +
				", Latitude='" + Latitude + '\'' +
				", Is4g='" + Is4g + '\'' +
				", Cells='" + Cells + '\'' +
				'}';
	}

	public LatLng getLatLng() {
		try {
			return new LatLng(Double.parseDouble(Latitude), Double.parseDouble(Longitude));
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Splits Coordinates on @ into outlines, each a comma list of longitude then latitude. For
	 * example, "1,2,3,4@5,6" gives [[LatLng(2,1), LatLng(4,3)], [LatLng(6,5)]]. An odd count or a
	 * bad number in any outline makes the whole result null.
	 */
	public ArrayList<ArrayList<LatLng>> getListCellCoords() {
		try {
			if (this.Coordinates.equals("")) return null;
			String[] listCoordStr = Coordinates.split("@");
			ArrayList<ArrayList<LatLng>> listCoord = new ArrayList<ArrayList<LatLng>>();
			for (String coordStr : listCoordStr) {
				ArrayList<LatLng> listPoint = new ArrayList<LatLng>();
				String[] aCoord = coordStr.split(",");
				for (int i = 0; i < aCoord.length; i = i + 2) {
					double Lat = Double.parseDouble(aCoord[i + 1]);
					double Lng = Double.parseDouble(aCoord[i]);
					listPoint.add(new LatLng(Lat, Lng));
				}
				listCoord.add(listPoint);
			}
			return listCoord;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Takes the third point of each outline from getListCellCoords. An outline with fewer than
	 * three points, or a null result from that method, makes the whole result null.
	 */
	public ArrayList<LatLng> getListCellLatLng() {
		try {
			if (this.Coordinates.equals("")) return null;
			ArrayList<LatLng> listCellLatLong = new ArrayList<LatLng>();
            ArrayList<ArrayList<LatLng>> listCoord = getListCellCoords();
			for (ArrayList<LatLng> coordStr : listCoord)
				listCellLatLong.add(coordStr.get(2));
			return listCellLatLong;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Returns the last character of each @-separated cell name. Names ending in _LTE first lose
	 * five characters, so "S12A_LTE" gives "2" and "S12A" gives "A". An empty or too-short name
	 * makes the whole result null.
	 */
	public ArrayList<String> getListCellTags() {
		try {
			if (this.Cells.equals("")) return null;
			String[] aCells = Cells.split("@");
			ArrayList<String> listTag = new ArrayList<String>();
			for (String strItem : aCells) {
				if (strItem.endsWith("_LTE")) {
					strItem = strItem.substring(0, strItem.length() - 5);
					listTag.add(strItem.substring(strItem.length() - 1));
				} else {
					listTag.add(strItem.substring(strItem.length() - 1));
				}
			}
			return listTag;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Splits Cells on @, and String.split drops trailing empty entries, so "a@b@" yields two
	 * cells.
	 */
	public ArrayList<String> getListCells() {
		try {
			if (this.Cells.equals("")) return null;
			String[] aCells = Cells.split("@");
			return new ArrayList<String>(Arrays.asList(aCells));
		} catch (Exception ex) {
			return null;
		}
	}
}
