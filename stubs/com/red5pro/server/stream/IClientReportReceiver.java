package com.red5pro.server.stream;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the media server's receiver of client reports; the server hands each report to every one in receivers. */
public interface IClientReportReceiver {
	List<IClientReportReceiver> receivers = new CopyOnWriteArrayList<>();

	void logReport(int fourCC, long time, String data);
}
