package com.red5pro.override.internal;

import com.red5pro.override.ISideStream;
import com.red5pro.override.ProStream;

import org.red5.server.api.scope.IScope;

/** Stand-in for the media server's side-stream factory: called for each live stream that is created. */
public interface SideStreamFactory {
	ISideStream create(IScope streamScope, String streamName, ProStream proStream) throws Exception;
}
