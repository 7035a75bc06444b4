/*
 * Application subclass that exposes itself through a static instance and hands out the shared push
 * client. On start, it can point every service URL and the push client host at one host named by a
 * system property.
 */
package com.zenvirio.thermometer.global;

import android.app.Application;

import com.alravia.push.SPTcpClient;

public class PushApplication extends Application {
	private static PushApplication instance;

	public PushApplication() {
		instance = this;// 清单里的接收器可能在onCreate之前创建
	}

	public static PushApplication getInstance() {
		return instance;
	}

	public SPTcpClient getSpTcpClient() {
		return SPTcpClient.getInstance(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// 设置 soscloud.host 时，服务器地址改为该主机(端口和路径不变)
		String host = System.getProperty("soscloud.host");
		if (host != null) {
			Constant.USER_SERVICE_IP_PORT = withHost(Constant.USER_SERVICE_IP_PORT, host);
			Constant.FAMILY_SERVICE_IP_PORT = withHost(Constant.FAMILY_SERVICE_IP_PORT, host);
			Constant.DATA_SERVICE_IP_PORT = withHost(Constant.DATA_SERVICE_IP_PORT, host);
			Constant.DEVICE_SERVICE_IP_PORT = withHost(Constant.DEVICE_SERVICE_IP_PORT, host);
			SPTcpClient.IP = host;
		}
	}

	private static String withHost(String url, String host) {
		return url.replaceFirst("//[^:/]+", "//" + host);
	}
}
