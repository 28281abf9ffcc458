package com.red5pro.server;

import com.red5pro.override.ProStream;
import com.red5pro.plugin.Red5ProPlugin;
import com.red5pro.server.stream.IClientReportReceiver;
import com.red5pro.webrtc.plugin.WebRTCPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Set;

import org.apache.catalina.Context;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.red5.io.ITag;
import org.red5.io.flv.impl.FLVReader;
import org.red5.server.CoreHandler;
import org.red5.server.Server;
import org.red5.server.api.scope.ScopeType;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.event.Notify;
import org.red5.server.net.rtmp.event.VideoData;
import org.red5.server.plugin.PluginLauncher;
import org.red5.server.plugin.PluginRegistry;
import org.red5.server.scheduling.JDKSchedulingService;
import org.red5.server.scope.GlobalScope;
import org.red5.server.scope.Scope;
import org.red5.server.service.flv.impl.FLVService;
import org.red5.server.stream.ProviderService;
import org.red5.server.stream.StreamableFileFactory;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.FileSystemResourceLoader;

/**
 * Stand-in for the media server, not its code: run from the project root as the server's home, it builds a Red5 server
 * with the global scope "default" and the application scope "live", loads the plugins of plugins/ with Red5's
 * PluginLauncher, serves webapps/inspector at /inspector on embedded Tomcat (port 5080, or -Dport), publishes each
 * FLV file named on the command line as a live stream of "live" and passes the client reports typed on standard input,
 * "<type> <json>" a line, to the report receivers.
 */
public class StandInServer {
	public static GenericApplicationContext beans;
	public static Server server;
	public static Scope live;

	/** Builds the server and its scopes, as the media server's red5.xml does. */
	public static void build() throws Exception {
		System.setProperty("red5.deployment.type", "stand-in");
		beans = new GenericApplicationContext();
		beans.setResourceLoader(new FileSystemResourceLoader());
		StreamableFileFactory files = new StreamableFileFactory();
		files.setServices(Set.of(new FLVService()));
		JDKSchedulingService scheduler = new JDKSchedulingService();
		scheduler.afterPropertiesSet();
		beans.getBeanFactory().registerSingleton("streamableFileFactory", files);
		beans.getBeanFactory().registerSingleton("providerService", new ProviderService());
		beans.getBeanFactory().registerSingleton("schedulingService", scheduler);
		beans.getBeanFactory().registerSingleton("red5.common", beans);
		beans.refresh();
		server = new Server();
		server.setApplicationContext(beans);
		server.afterPropertiesSet();
		beans.getBeanFactory().registerSingleton("red5.server", server);
		GlobalScope global = new GlobalScope();
		global.setName("default");
		global.setServer(server);
		global.setHandler(new CoreHandler());
		global.setContext(new org.red5.server.Context(beans, "webapps/live/"));
		global.register();
		live = new Scope(global, ScopeType.APPLICATION, "live", false);
		global.addChildScope(live);
	}

	/** Serves webapps/inspector at /inspector. */
	public static Tomcat serve(int port) throws Exception {
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir("target/tomcat");
		tomcat.setPort(port);
		tomcat.setAddDefaultWebXmlToWebapp(false);
		Context inspector = tomcat.addWebapp("/inspector", new File("webapps/inspector").getAbsolutePath());
		((StandardJarScanner) inspector.getJarScanner()).setScanClassPath(false);
		StandardRoot resources = new StandardRoot(inspector);
		resources.setCachingAllowed(false);
		inspector.setResources(resources);
		Tomcat.addServlet(inspector, "default", new DefaultServlet());
		inspector.addServletMappingDecoded("/", "default");
		tomcat.start();
		return tomcat;
	}

	/** Publishes an FLV file as the live stream live/<file name without .flv>, at the pace of its timestamps. */
	public static void publish(File flv) throws Exception {
		ProStream stream = new ProStream(live, flv.getName().replaceFirst("\\.flv$", ""));
		FLVReader reader = new FLVReader(flv);
		long start = System.currentTimeMillis();
		while (reader.hasMoreTags()) {
			ITag tag = reader.readTag();
			IRTMPEvent event;
			if (tag.getDataType() == ITag.TYPE_AUDIO) {
				event = new AudioData(tag.getBody());
			} else if (tag.getDataType() == ITag.TYPE_VIDEO) {
				event = new VideoData(tag.getBody());
			} else if (tag.getDataType() == ITag.TYPE_METADATA) {
				event = new Notify(tag.getBody());
			} else {
				continue;
			}
			event.setTimestamp(tag.getTimestamp());
			Thread.sleep(Math.max(0, start + tag.getTimestamp() - System.currentTimeMillis()));
			stream.dispatchEvent(event);
		}
		reader.close();
		stream.stop();
	}

	/** Passes a client report, "<type> <json>", to the receivers while the log inspector is on. */
	public static void report(String line) {
		String[] parts = line.trim().split(" ", 2);
		int fourCC = ByteBuffer.wrap(String.format("%-4s", parts[0]).getBytes()).order(ByteOrder.LITTLE_ENDIAN).getInt();
		if ("rtc".equals(parts[0]) ? WebRTCPlugin.isLogInspector() : Red5ProPlugin.isLogInspector()) {
			for (IClientReportReceiver receiver : IClientReportReceiver.receivers) {
				receiver.logReport(fourCC, System.currentTimeMillis(), parts[1]);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		build();
		PluginLauncher launcher = new PluginLauncher();
		launcher.setApplicationContext(beans);
		launcher.afterPropertiesSet();
		Tomcat tomcat = serve(Integer.getInteger("port", 5080));
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				PluginRegistry.shutdown();
				tomcat.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}));
		for (String file : args) {
			new Thread(() -> {
				try {
					publish(new File(file));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}).start();
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			try {
				report(line);
			} catch (RuntimeException e) {
				System.err.println("report not passed: " + e);
			}
		}
	}
}
