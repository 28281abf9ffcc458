package com.red5pro.webrtc.plugin;

/** Stand-in for the media server's plugin class: only its log inspector flag, which lets client reports reach the receivers. */
public class WebRTCPlugin {
	private static volatile boolean logInspector;

	public static void setLogInspector(boolean on) {
		logInspector = on;
	}

	public static boolean isLogInspector() {
		return logInspector;
	}
}
