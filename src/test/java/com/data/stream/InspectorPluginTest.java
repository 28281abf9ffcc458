package com.data.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.red5pro.override.ProStream;
import com.red5pro.plugin.Red5ProPlugin;
import com.red5pro.server.StandInServer;
import com.red5pro.webrtc.plugin.WebRTCPlugin;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.apache.catalina.startup.Tomcat;
import org.apache.mina.core.buffer.IoBuffer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.event.VideoData;

/** The plugin's jobs, through the stand-in server: the plugin started on it, streams of "live", the servlets over HTTP. */
public class InspectorPluginTest {
	/**
	 * The key line the plugin writes at the head of the internals file; the reset test expects
	 * these exact bytes and nothing after them.
	 */
	private static final String KEYS = "{\"id\":\"key\",\"rtmp\":1886221426,\"rtsp\":1886614642,\"rtc\":543388786,\"hls\":544435304,\"base\":1702060386}\r\n";
	private static final File internals = new File("webapps/inspector/webrtc-internals.txt");
	private static final File flv = new File("webapps/live/streams/inspector-test.flv");
	private static InspectorPlugin plugin;
	private static Tomcat tomcat;

	@BeforeClass
	public static void start() throws Exception {
		StandInServer.build();
		plugin = new InspectorPlugin();
		plugin.setServer(StandInServer.server);
		plugin.doStart();
		// Port 0 lets the system pick a free port, which get reads back from the connector.
		tomcat = StandInServer.serve(0);
	}

	@AfterClass
	public static void stop() throws Exception {
		plugin.doStop();
		tomcat.stop();
		internals.delete();
		flv.delete();
		// Removes the streams folder and then the live folder; File.delete fails on a folder that
		// is not empty, so other content in them is kept.
		flv.getParentFile().delete();
		flv.getParentFile().getParentFile().delete();
	}

	private static String get(String query) throws IOException {
		try (InputStream in = new URL("http://localhost:" + tomcat.getConnector().getLocalPort() + "/inspector/" + query).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static void send(ProStream stream, IRTMPEvent packet, int timestamp) {
		// The timestamp is set before dispatch, because the stream hands the packet to its
		// listeners at once.
		packet.setTimestamp(timestamp);
		stream.dispatchEvent(packet);
	}

	private static JsonArray samples(String path) throws IOException {
		String answer = get("streamer?path=" + path);
		assertTrue(answer, answer.startsWith("onStreamer(") && answer.endsWith(")"));
		// Eleven is the length of "onStreamer(", and the last character is the closing
		// parenthesis.
		return JsonParser.parseString(answer.substring(11, answer.length() - 1)).getAsJsonArray();
	}

	@Test
	public void startWritesTheKeyLineAndTurnsTheLogInspectorsOn() throws IOException {
		assertTrue(new String(Files.readAllBytes(internals.toPath()), StandardCharsets.UTF_8).startsWith(KEYS));
		assertTrue(Red5ProPlugin.isLogInspector() && WebRTCPlugin.isLogInspector());
	}

	@Test
	public void streamerAnswersTheLatest150Samples() throws Exception {
		ProStream stream = new ProStream(StandInServer.live, "s1");
		for (int i = 0; i < 160; i++) {
			send(stream, new AudioData(IoBuffer.wrap(new byte[] { (byte) 0xaf, 1, 0 })), i);
		}
		// 162 packets in all, so keeping the latest 150 drops the first 12 and the oldest sample
		// left has timestamp 12.
		send(stream, new AudioData(IoBuffer.wrap(new byte[] { (byte) 0xaf, 1, 0 })), 1000);
		send(stream, new VideoData(IoBuffer.wrap(new byte[] { 0x27, 1, 0, 0, 0 })), 990);
		JsonArray samples = samples("live/s1");
		assertEquals(150, samples.size());
		assertEquals(12, samples.get(0).getAsJsonObject().get("timestamp").getAsInt());
		JsonObject audio = samples.get(148).getAsJsonObject(), video = samples.get(149).getAsJsonObject();
		// The asserts expect amv 1000 for audio sent before any video and 10 for the video at 990
		// sent after audio at 1000; sizes are the 3 and 5 body bytes.
		assertEquals("audio 1000 1000 3", audio.get("type").getAsString() + " " + audio.get("timestamp") + " " + audio.get("amv") + " " + audio.get("size"));
		assertEquals("video 990 10 5", video.get("type").getAsString() + " " + video.get("timestamp") + " " + video.get("amv") + " " + video.get("size"));
		assertEquals(0, samples("live/unknown").size());
	}

	@Test
	public void streamerForgetsAStreamThatStopped() throws Exception {
		ProStream stream = new ProStream(StandInServer.live, "s1");
		send(stream, new AudioData(IoBuffer.wrap(new byte[] { (byte) 0xaf, 1, 0 })), 0);
		assertEquals(1, samples("live/s1").size());
		stream.stop();
		assertEquals("onStreamer([])", get("streamer?path=live/s1"));
	}

	@Test
	public void reportsAreLoggedByTheirFourCC() throws Exception {
		new ProStream(StandInServer.live, "r1"); // the receiver is added with the first stream, as in the server
		String[] types = { "rtc", "hls", "rtsp", "base" };
		// The "rtmp" report is expected under the type "base", as the types array shows, while the
		// other three keep their names.
		for (String report : new String[] { "rtc {\"n\":0}", "hls {\"n\":1}", "rtsp {\"n\":2}", "rtmp {\"n\":3}" }) {
			StandInServer.report(report);
		}
		String file = new String(Files.readAllBytes(internals.toPath()), StandardCharsets.UTF_8);
		String logged = get("streamer?internals");
		for (int n = 0; n < 4; n++) {
			// Each logged line is a JSON object with type, a numeric time and the report's data,
			// ended by CRLF.
			Pattern line = Pattern.compile("\\{\"type\":\"" + types[n] + "\",\"time\":\\d+,\"data\":\\{\"n\":" + n + "\\}\\}\r\n");
			assertTrue(file, line.matcher(file).find());
			assertTrue(logged, line.matcher(logged).find());
		}
		for (int n = 0; n < 500; n++) {
			StandInServer.report("base {\"m\":" + n + "}");
		}
		// After 500 more reports only 500 entries are listed and the first is m 0, so earlier
		// entries have been dropped; the list answer is wrapped in onLogout(...).
		JsonArray kept = JsonParser.parseString(get("streamer?internals").replaceFirst("^onLogout\\(", "").replaceFirst("\\)$", "")).getAsJsonArray();
		assertEquals(500, kept.size());
		assertEquals(0, kept.get(0).getAsJsonObject().getAsJsonObject("data").get("m").getAsInt());
		plugin.doStop(); // with the file closed, a report is still listed
		StandInServer.report("base {\"m\":500}");
		plugin.resetFile();
		assertTrue(get("streamer?internals").contains("{\"m\":500}"));
	}

	@Test
	public void resetStartsTheFileOverWithTheKeyLine() throws Exception {
		new ProStream(StandInServer.live, "r2");
		StandInServer.report("rtc {\"n\":0}");
		get("streamer?internals.reset");
		assertArrayEquals(KEYS.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(internals.toPath()));
	}

	@Test
	public void inspectTracesTheTagsOfAFile() throws Exception {
		flv.getParentFile().mkdirs();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(flv))) {
			// FLV header: signature, version 1, flags 5 (audio and video), header size 9, then a
			// previous tag size of 0.
			out.write(new byte[] { 'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0 });
			writeTag(out, 9, 0, 0x17, 0, 0, 0, 0); // AVC config
			writeTag(out, 9, 40, 0x17, 1, 0, 0, 0); // keyframe
			writeTag(out, 8, 50, 0x2f, 1, 0); // MP3 audio
		}
		// Delta is the time since the previous tag, so the audio tag at 50 after the keyframe at
		// 40 shows 10.
		assertEquals("type  delta\ttime\r\n______________ config______________\r\n9\t0\t0\r\n______________ key______________\r\n9\t40\t40\r\n8\t10\t50\r\n-----------\r\nend",
				get("inspect?action=trace&file=live/inspector-test.flv"));
		assertEquals("no file.\r\n", get("inspect?action=trace&file=live/missing.flv"));
	}

	private static void writeTag(DataOutputStream out, int type, int timestamp, int... data) throws IOException {
		// Type in the high byte and the 24-bit data size below it; the shift keeps timestamps
		// under 2^24 in three bytes with a zero extension byte, followed by the three stream-id
		// bytes.
		out.writeInt(type << 24 | data.length);
		out.writeInt(timestamp << 8);
		out.write(new byte[3]);
		for (int b : data) {
			out.write(b);
		}
		// Previous tag size: the 11 header bytes plus the data.
		out.writeInt(11 + data.length);
	}
}
