/*
 * Province code and name; toString gives only the name, and the no-argument constructor leaves
 * both fields null.
 */
package com.telnelix.mobiqos.data.model;

public class ProvinceInfo {
	public String ProvinceCode, ProvinceName;

	public ProvinceInfo() {
	}

	public ProvinceInfo(String provinceCode, String provinceName) {
		this.ProvinceCode = provinceCode;
		this.ProvinceName = provinceName;
	}

	@Override
	public String toString() {
		return ProvinceName;
	}
}
