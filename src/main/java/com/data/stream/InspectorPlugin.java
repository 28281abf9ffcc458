/*
 * Plugin that owns the inspector log file and attaches stream inspectors. doStart turns on log
 * inspection in the pro and WebRTC plugins, registers this object as a side-stream factory so
 * create attaches a DataExport to each new stream, stores the singleton, and opens the file
 * through resetFile. WriteLog keeps the latest 500 lines in memory for Streamer and appends to the
 * file, going back to its start once past a size limit. File writes lock on the singleton, the
 * same lock used by resetFile, writeKeys and doStop. getVod resolves an "app/file" path to a VOD
 * message input for Inspect.
 */
package com.data.stream;

import com.google.gson.JsonObject;
import com.red5pro.override.ISideStream;
import com.red5pro.override.ProStream;
import com.red5pro.override.internal.SideStreamFactory;
import com.red5pro.plugin.Red5ProPlugin;
import com.red5pro.webrtc.plugin.WebRTCPlugin;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.red5.server.api.IContext;
import org.red5.server.api.scope.IGlobalScope;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.scope.ScopeType;
import org.red5.server.messaging.IMessageInput;
import org.red5.server.plugin.Red5Plugin;
import org.red5.server.stream.IProviderService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InspectorPlugin extends Red5Plugin implements SideStreamFactory {
	/**
	 * Assigned in doStart; WriteLog and writeKeys synchronize on it, so it must be set before
	 * either runs.
	 */
	private static InspectorPlugin Instance;
	protected static Logger log = LoggerFactory.getLogger(InspectorPlugin.class);
	public static InspectorPlugin getInstance() {
		return Instance;
	}
	private static FileChannel fileChannel;
	private FileOutputStream fileOutputStream;
	public static ConcurrentLinkedQueue<String> inspectorLogOuts = new ConcurrentLinkedQueue<>();
	/**
	 * Size limit in bytes: 100,000,000.
	 */
	private static long internalsFileMaxSize = 1000 * 100000;

	@Override
	public void doStart() {
		Red5ProPlugin.setLogInspector(true);
        WebRTCPlugin.setLogInspector(true);

		ProStream.addSideStreamFactory(this);
		Instance = this;
		// Runs after Instance is assigned because writeKeys synchronizes on Instance.
		resetFile();
	}
	
	public void resetFile() {
		// Once started, this is the same object as Instance, so a reset cannot overlap a WriteLog
		// call.
		synchronized (this) {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (fileChannel != null) {
				try {
					fileChannel.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Relative path, resolved against the server's working directory.
			final Path p = Paths.get("webapps/inspector/","webrtc-internals.txt");
			if(Files.exists(p)) {
				try {
					Files.delete(p);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				// Append is off, so the new file starts empty.
				fileOutputStream = new FileOutputStream(p.toFile(), false);
				fileChannel = fileOutputStream.getChannel();
				// The key record becomes the first line of every new file.
				writeKeys();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Writes one JSON record that maps each type label to its integer code, so readers of the file
	 * can interpret the codes in later records.
	 */
	public static void writeKeys() {
	    JsonObject keys = new JsonObject();
	    keys.addProperty("id","key");
        keys.addProperty("rtmp", 1886221426/*'rtmp'*/);
        keys.addProperty("rtsp", 1886614642/*'rtsp'*/);
        keys.addProperty("rtc",543388786/*'rtc '*/);
        keys.addProperty("hls",544435304/*'hls '*/);
        keys.addProperty("base",1702060386/*'base'*/);
        ByteBuffer byteBuffer = ByteBuffer.wrap(keys.toString().concat("\r\n").getBytes(Charset.forName("UTF-8")));
        if (fileChannel != null) {
            try {
                synchronized (Instance) {
                    fileChannel.write(byteBuffer);

                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
	
	public static void WriteLog(String  messageToWrite) {
		inspectorLogOuts.add(messageToWrite);
		// Add-then-poll keeps at most 500 entries: a 501st entry evicts the oldest one.
		if(inspectorLogOuts.size() > 500) inspectorLogOuts.poll();

		ByteBuffer byteBuffer = ByteBuffer.wrap(messageToWrite.getBytes(Charset.forName("UTF-8")));
		try {
			synchronized (Instance) {
				// Returns quietly after doStop has cleared the channel, while the in-memory list
				// still grows.
				if (fileChannel == null) return;
				// wrap around to the start once the file exceeds the size limit
				if (fileChannel.position() > internalsFileMaxSize) {
					// The file is not truncated, so new lines overwrite old ones from offset 0 and
					// the tail of older content can remain after them.
					fileChannel.position(0);
				}
				fileChannel.write(byteBuffer);

			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void doStop() {
		if(fileChannel != null) {
			try {
				synchronized (Instance) {
					fileChannel.close();
					// Clearing the static channel makes later WriteLog calls skip the file.
					fileChannel = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(fileOutputStream != null) {
			try {
				fileOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static IMessageInput getVod(String path) {
		log.info("path {}",path);
		// "live/clip.flv" splits into "live" and "clip.flv"; only the first two parts are used,
		// and a path without a slash never matches.
		String[] bits = path.split("/");
		if(bits.length > 1) {
			for(String bit : bits) {
				log.warn("	{}",bit);
			}
		}
		Iterator<IGlobalScope> iter = Instance.server.getGlobalScopes();
		while (iter.hasNext()) {
			IGlobalScope gs = iter.next();
			Iterator<String> si = gs.getScopeNames().iterator();
			while (si.hasNext()) {
				String name = si.next();
				// Searches every global scope for an application named by the first path part, and
				// returns the first input the provider service finds.
				if (bits.length > 1 && bits[0].equals(name)) {
					log.info("scope {}",name);
					IScope app = (IScope) gs.getBasicScope(ScopeType.APPLICATION, name);
					if (app != null) {
						IContext context = app.getContext();
						IProviderService providerService = (IProviderService) context.getBean("providerService");
						IMessageInput imi = providerService.getVODProviderInput(app, bits[1]);
						if (imi != null) {
							log.info("file {}",bits[1]);
							return imi;
						}
					}

				}
			}
		}

		return null;
	}
	
	public String getName() {
		return "Inspector-Plugin";
	}
	@Override
	@SuppressWarnings("all")
	public ISideStream create(IScope streamScope, String streamName, ProStream proStream) throws Exception {
		new DataExport(streamScope,streamName,proStream);
		return null;
	}
}
