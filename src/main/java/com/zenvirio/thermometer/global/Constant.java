/*
 * Shared constants for the app: paired activity request and result codes, broadcast action names,
 * service and characteristic UUID strings with a readable-name table, and the web service
 * endpoints. The name table is filled once by the static block when the class loads, and lookup
 * only reads it afterwards. The broadcast action strings are matched by senders and receivers
 * elsewhere, so a typo or edit must be made on both sides.
 */
package com.zenvirio.thermometer.global;

import java.util.HashMap;

public class Constant {

	/**
	 * Each result code is its request code plus one, for example 105 and 106 for registration; the
	 * other pairs follow the same pattern.
	 */
	public static final int USER_REGISTER_REQUESTCODE = 105;
	public static final int USER_REGISTER_RESULTCODE = 106;

	public static final int SEARCH_DEVICE_REQUESTCODE = 103;
	public static final int SEARCH_DEVICE_RESULTCODE = 104;

	public static final int USER_LOGIN_REQUESTCODE = 107;
	public static final int USER_LOGIN_RESULTCODE = 108;

	/**
	 * Being a compile-time constant, branches tested on this flag can be dropped by the compiler
	 * when it is set to false.
	 */
	public final static boolean DEBUG = true;
	
	public final static String BROADCAST_CONNECT = "com.zenvirio.thermometer.global.BROADCAST_CONNECT";
	
	public final static String BROADCAST_DISCONNECT = "com.zenvirio.thermometer.global.BROADCAST_DISCONNECT";
	
	public final static String BROADCAST_CONNECT_SUCCESS = "com.zenvirio.thermometer.global.BROADCAST_CONNECT_SUCCESS";
	
	public final static String BROADCAST_CONNECT_FAIL = "com.zenvirio.thermometer.global.BROADCAST_CONNECT_FAIL";
	
	public final static String BROADCAST_CONNECT_RESET = "com.zenvirio.thermometer.global.BROADCAST_CONNECT_RESET";
	
	public final static String BROADCAST_BLUE_BALL = "com.zenvirio.thermometer.global.BROADCAST_BLUE_BALL";
	
	public final static String BROADCAST_RED_BALL = "com.zenvirio.thermometer.global.BROADCAST_RED_BALL";
	
	public final static String BROADCAST_FINISH = "com.zenvirio.thermometer.global.BROADCAST_FINISH";
	
	public final static String IMMEDIATE_TEMPERATURE = "immediate_temperature";

	/**
	 * Keys are the lowercase UUID strings exactly as written; lookup does no normalising, so an
	 * uppercase UUID misses.
	 */
	private static HashMap<String, String> attributes = new HashMap<String, String>();

	/**
	 * These fields are public and not final, but the map entries copy their values when the class
	 * loads, so reassigning a field later does not change what lookup finds.
	 */
	public static String UUID_THERMOMETER_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
	public static String UUID_THERMOMETER = "0000fff1-0000-1000-8000-00805f9b34fb";
	public static String UUID_IMMEDIATE_THERMOMETER = "0000fff2-0000-1000-8000-00805f9b34fb";
	public static String UUID_BATTERY_POWER = "0000fff6-0000-1000-8000-00805f9b34fb";
	public static String UUID_TIME = "0000fff7-0000-1000-8000-00805f9b34fb";

	static {
		attributes.put(UUID_THERMOMETER_SERVICE, "Thermometer Service");
		attributes.put(UUID_THERMOMETER, "thermometer");
		attributes.put(UUID_IMMEDIATE_THERMOMETER, "immediate temperature");
		attributes.put("0000fff3-0000-1000-8000-00805f9b34fb",
				"measurement interval");
		attributes.put("0000fff4-0000-1000-8000-00805f9b34fb",
				"notify interval");
		attributes.put("0000fff5-0000-1000-8000-00805f9b34fb", "battery power");
		attributes.put("0000fff6-0000-1000-8000-00805f9b34fb", "time");
		attributes.put("0000fff7-0000-1000-8000-00805f9b34fb", "measure start");
	}

	/**
	 * Gets the readable name by exact key match, else returns the caller's fallback; for example,
	 * the fff3 UUID with fallback "Unknown" gives "measurement interval", while an unlisted UUID
	 * or a null uuid gives "Unknown".
	 */
	public static String lookup(String uuid, String defaultName) {
		String name = attributes.get(uuid);
		return name == null ? defaultName : name;
	}

	public static String BROADCAST_CURTEMP = "com.zenvirio.thermometer.server.broadcast.BROADCAST_CURTEMPRATUER";

	public static String BROADCAST_RIGHT_ARROW = "com.zenvirio.thermometer.server.broadcast.BROADCAST_RIGHT_ARROW";

	public static String BROADCAST_LEFT_ARROW = "com.zenvirio.thermometer.server.broadcast.BROADCAST_LEFT_ARROW";

	public static String BROADCAST_BATTERY = "com.zenvirio.thermometer.server.broadcast.BROADCAST_BATTERY";

	public static String BROADCAST_TEMP_LINE = "com.zenvirio.thermometer.server.broadcast.BROADCAST_TEMP_LINE";

	/**
	 * SOSCloudMsgReceiver sends this action with an int "curTemp" (tenths of a degree) and a
	 * String "userId".
	 */
	public static String BROADCAST_CURTEMP_ONLINE = "com.zenvirio.thermometer.server.broadcast.tuisong.BROADCAST_CURTEMPRATUER_ONLINE";

	public static String BROADCAST_RIGHT_ARROW_ONLINE = "com.zenvirio.thermometer.server.broadcast.BROADCAST_RIGHT_ARROW_ONLINE";

	public static String BROADCAST_LEFT_ARROW_ONLINE = "com.zenvirio.thermometer.server.broadcast.BROADCAST_LEFT_ARROW_ONLINE";
	
	/**
	 * All four endpoints share one host and port, so moving the server means editing each of them.
	 */
	public static String USER_SERVICE_IP_PORT = "http://203.0.113.10:8780/soscloud-usercenter-1.0.0/ws/userService";

	public static String FAMILY_SERVICE_IP_PORT = "http://203.0.113.10:8780/soscloud-usercenter-1.0.0/ws/familyService";

	public static String DATA_SERVICE_IP_PORT = "http://203.0.113.10:8780/soscloud-datacenter-1.0.0/ws/dataService";
	
	public static String DEVICE_SERVICE_IP_PORT = "http://203.0.113.10:8780/soscloud-productcenter-1.0.0/ws/deviceService";
}
