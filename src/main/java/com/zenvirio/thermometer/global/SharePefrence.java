package com.zenvirio.thermometer.global;

/**
 * A static method accepts a device MAC address; its body is empty, so calls change no state.
 */
public class SharePefrence {

	public static void setConnectMacAddress(String deviceAddress) {
	}
}
