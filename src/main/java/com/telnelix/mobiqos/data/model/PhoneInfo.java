/*
 * Device description whose three fields start as empty strings, not null.
 */
package com.telnelix.mobiqos.data.model;

public class PhoneInfo {
	public String PhoneModel = "", Manufacturer = "", AndroidVersion = "";

}
