package com.red5pro.cluster.streams;

/** Stand-in for the media server's stream provision: the id of a stream is its scope's path and its name, "live/stream1". */
public class Provision {
	public static String makeGuid(String contextPath, String name) {
		return contextPath.replaceFirst("^/", "") + "/" + name;
	}
}
