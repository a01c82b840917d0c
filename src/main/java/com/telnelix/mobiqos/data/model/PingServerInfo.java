/*
 * Ping target whose toString returns Name, so anything that renders it as text shows the name.
 */
package com.telnelix.mobiqos.data.model;

public class PingServerInfo {
	public String IpAddress, Name;
	public int Id;

	@Override
	public String toString() {
		return Name;
	}
}
