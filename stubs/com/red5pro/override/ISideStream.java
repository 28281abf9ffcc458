package com.red5pro.override;

/** Stand-in for the media server's side stream type, which a side-stream factory may return. */
public interface ISideStream {
}
