package com.red5pro.override.api;

import com.red5pro.override.IProStream;

/** Stand-in for the media server's listener that is told when a live stream stops. */
public interface ProStreamTerminationEventListener {
	void streamStopped(IProStream stream);
}
