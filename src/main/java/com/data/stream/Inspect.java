/*
 * Servlet that dumps the tag timing of a recorded file as plain text. doGet acts only on
 * action=trace with a file parameter; writeVodTags gets a message input from
 * InspectorPlugin.getVod, pulls messages until none remain, and writes one tab-separated line per
 * RTMP message: data type, gap since the previous message, and timestamp, with marker lines before
 * config and keyframe video tags.
 */
package com.data.stream;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.red5.server.api.scope.IScope;
import org.red5.server.messaging.IMessage;
import org.red5.server.messaging.IMessageInput;
import org.red5.server.messaging.IPipe;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.event.VideoData;
import org.red5.server.net.rtmp.message.Constants;
import org.red5.server.stream.message.RTMPMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Inspect extends HttpServlet{
	private static final long serialVersionUID = 3L;
	protected static Logger log = LoggerFactory.getLogger(InspectorPlugin.class);
	private static IScope scope = null;
	public void doGet (HttpServletRequest req, HttpServletResponse resp) {
		try {
			// Any other action, or a missing file parameter, leaves the response empty.
			if(req.getParameter("action") != null) {
				String action = req.getParameter("action");

				if("trace".equals(action)) {
					String path = req.getParameter("file");
                    if(path != null) writeVodTags(path,resp);
				}

			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void writeVodTags(String path ,HttpServletResponse resp) throws IOException {
		IMessageInput im = InspectorPlugin.getVod(path);
		if(im != null) {
			IMessage message = null;
			// lastType starts at 0, so a keyframe that comes first in the file counts as not
			// preceded by a video tag.
			long time = 0 ,lastAudio = 0 ,lastVideo = 0, lastType = 0;
			resp.getWriter().write("type  delta	time\r\n");
			while( (message = im.pullMessage()) != null) {
				if (message instanceof RTMPMessage) {
					IRTMPEvent body = ((RTMPMessage) message).getBody();
					if (body.getDataType() == Constants.TYPE_VIDEO_DATA) {
						boolean key = ((VideoData) body).getFrameType() == VideoData.FrameType.KEYFRAME;
						// The config test runs first, so a config tag gets only the config marker,
						// even when it is a keyframe.
						if (((VideoData) body).isConfig()) {
							resp.getWriter().write("______________ config______________\r\n");

						} else if (key && !((VideoData) body).isConfig()) {
							// a keyframe not directly preceded by another video tag
							if (lastType != Constants.TYPE_VIDEO_DATA) {
								// Written without a line break, so it appears in front of the key
								// marker on the same line.
								resp.getWriter().write(" smudge");
							}
							resp.getWriter().write("______________ key______________\r\n");
						}
					}
					
					// The gap is measured against the previous message of any type; the first gap
					// equals the first timestamp because time starts at 0, and timestamps 40 then
					// 80 give a gap of 40.
					resp.getWriter().write(String.format("%d\t%d\t%d\r\n", body.getDataType(), body.getTimestamp() - time, body.getTimestamp()));
					
					time = body.getTimestamp();
					if (body.getDataType() == Constants.TYPE_AUDIO_DATA) {
						lastAudio = body.getTimestamp();
					} else if (body.getDataType() == Constants.TYPE_VIDEO_DATA) {
						lastVideo = body.getTimestamp();
					}
					lastType = body.getDataType();
				}
			}
			// unsubscribing the file provider closes its reader
			((IPipe) im).getProviders().forEach(((IPipe) im)::unsubscribe);
			resp.getWriter().write("-----------\r\nend");
		}else {
			try {
				resp.getWriter().write("no file.\r\n");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
