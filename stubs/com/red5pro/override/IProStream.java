package com.red5pro.override;

import org.red5.server.api.stream.IClientBroadcastStream;

/** Stand-in for the media server's live stream type. */
public interface IProStream extends IClientBroadcastStream {
}
