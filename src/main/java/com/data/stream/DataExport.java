/*
 * Collects per-stream packet timing samples and forwards client reports into the inspector log. A
 * static initializer registers one report receiver that wraps each report as a JSON line, labels
 * it by its integer code, and hands it to InspectorPlugin.WriteLog. One instance is created per
 * stream; it registers itself in the static model map under a guid built from the scope context
 * path and stream name, and listens for both packets and termination. packetReceived adds one JSON
 * sample per non-Notify packet to a bounded queue, getData snapshots that queue for Streamer, and
 * streamStopped drops the instance from the map.
 */
package com.data.stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.red5pro.cluster.streams.Provision;
import com.red5pro.override.IProStream;
import com.red5pro.override.ProStream;
import com.red5pro.override.api.ProStreamTerminationEventListener;
import com.red5pro.server.stream.IClientReportReceiver;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.red5.server.api.scope.IScope;
import org.red5.server.api.stream.IBroadcastStream;
import org.red5.server.api.stream.IStreamListener;
import org.red5.server.api.stream.IStreamPacket;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.Notify;
import org.red5.server.net.rtmp.event.VideoData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataExport implements IStreamListener, ProStreamTerminationEventListener {
    protected static Logger log = LoggerFactory.getLogger(DataExport.class);

    /**
     * Keyed by the guid built in the constructor. Streamer reads entries by its path parameter,
     * and entries leave only through streamStopped.
     */
    public static Map<String, DataExport> model = new ConcurrentHashMap<>();
    static {
        IClientReportReceiver.receivers.add(new IClientReportReceiver() {
            @Override
            public void logReport(int fourCC, long time, String data) {
                JsonObject jsob = new JsonObject();
                // Each case builds the same record and differs only in its type label; any other
                // code, including the rtmp value written by writeKeys, is labelled "base".
                switch (fourCC){
                    case 543388786/*'rtc '*/:
                        jsob.addProperty("type","rtc");
                        jsob.addProperty("time",time);
                        // The report text is parsed as JSON, so malformed data throws out of
                        // logReport before anything is written.
                        jsob.add("data",new JsonParser().parse(data));
                        // The trailing CRLF keeps one JSON object per line in the log file and in
                        // the in-memory list.
                        InspectorPlugin.WriteLog(jsob.toString().concat("\r\n"));
                        break;
                    case 544435304/*'hls '*/:
                        jsob.addProperty("type","hls");
                        jsob.addProperty("time",time);
                        jsob.add("data",new JsonParser().parse(data));
                        InspectorPlugin.WriteLog(jsob.toString().concat("\r\n"));
                        break;
                    case 1886614642/*'rtsp'*/:
                        jsob.addProperty("type","rtsp");
                        jsob.addProperty("time",time);
                        jsob.add("data",new JsonParser().parse(data));
                        InspectorPlugin.WriteLog(jsob.toString().concat("\r\n"));
                        break;
                    default:
                        jsob.addProperty("type","base");
                        jsob.addProperty("time",time);
                        jsob.add("data",new JsonParser().parse(data));
                        InspectorPlugin.WriteLog(jsob.toString().concat("\r\n"));
                }

            }
        });
    }

    private IScope scope;
    private String name;
    private ProStream stream;
    private String guid;
    /**
     * Holds at most 150 samples, oldest first; a concurrent queue lets getData iterate while
     * packets keep arriving.
     */
    private Queue<JsonObject> datas = new ConcurrentLinkedQueue<>();
    /**
     * Latest audio and video timestamps, both starting at 0, so amv values before the first packet
     * of the other kind are measured against 0.
     */
    private int lastAudio,lastVideo;
    public DataExport(IScope streamScope, String streamName, ProStream proStream) {
        scope = streamScope;
        name = streamName;
        stream = proStream;
        // A second stream that yields the same guid replaces the earlier entry in model.
        guid = Provision.makeGuid(scope.getContextPath(), name);

        model.put(guid,this);

        // The termination listener is what removes this entry from model again.
        stream.addTerminationEventListener(this);
        stream.addStreamListener(this);
    }

    @Override
    public void packetReceived(IBroadcastStream broadcast, IStreamPacket packet) {
        // The timestamps are updated before the sample is built so amv includes the current
        // packet; packets that are neither audio, video nor Notify still produce a sample, but
        // without type or amv.
        if(packet instanceof AudioData) lastAudio = packet.getTimestamp();
        else if(packet instanceof VideoData) lastVideo = packet.getTimestamp();

        else if(packet instanceof Notify) {
            return;
        }

        long now = System.currentTimeMillis();
        // Wall-clock milliseconds since the broadcast was created.
        long delta = (now - broadcast.getCreationTime());

        JsonObject obj = new JsonObject();
        obj.addProperty("time", now);
        if(packet instanceof AudioData) {
            obj.addProperty("type", "audio");
            // Positive when audio is ahead of video: with lastAudio 1040 and lastVideo 1000 the
            // value is 40.
            obj.addProperty("amv",lastAudio - lastVideo);

        }else if(packet instanceof VideoData) {
            obj.addProperty("type", "video");
            obj.addProperty("amv",lastAudio - lastVideo);

        }

        obj.addProperty("lastAudio",lastAudio);
        obj.addProperty("timestamp", packet.getTimestamp());
        obj.addProperty("age", delta);
        // How far the wall clock has run ahead of the stream clock: age 5200 with timestamp 5000
        // gives 200.
        obj.addProperty("delta", (delta - packet.getTimestamp()));
        // Payload size in bytes, read from the buffer's remaining count.
        obj.addProperty("size", packet.getData().remaining());

        // keep only the most recent 150 samples
        if(datas.size() > 149) datas.poll();
        
        datas.add(obj);
    }

    @Override
    public void streamStopped(IProStream stream) {
        model.remove(guid);
    }

    /**
     * Copies the queue into a new array, oldest sample first; the JsonObjects themselves are
     * shared with the queue.
     */
    public JsonArray getData() {
        JsonArray ret = new JsonArray();
        for(JsonObject obj : datas) {
            ret.add(obj);
        }
        return ret;
    }
}
