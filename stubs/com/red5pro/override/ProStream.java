package com.red5pro.override;

import com.red5pro.override.api.ProStreamTerminationEventListener;
import com.red5pro.override.internal.SideStreamFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.red5.server.api.scope.IScope;
import org.red5.server.stream.ClientBroadcastStream;

/**
 * Stand-in for the media server's live stream: Red5's broadcast stream, whose packets (dispatchEvent) reach its stream
 * listeners; creating one runs every side-stream factory, stopping it tells its termination listeners.
 */
public class ProStream extends ClientBroadcastStream implements IProStream {
	private static final List<SideStreamFactory> factories = new CopyOnWriteArrayList<>();
	private final List<ProStreamTerminationEventListener> terminationListeners = new CopyOnWriteArrayList<>();

	public static void addSideStreamFactory(SideStreamFactory factory) {
		factories.add(factory);
	}

	public ProStream(IScope scope, String name) throws Exception {
		setScope(scope);
		setName(name);
		setPublishedName(name);
		for (SideStreamFactory factory : factories) {
			factory.create(scope, name, this);
		}
	}

	public void addTerminationEventListener(ProStreamTerminationEventListener listener) {
		terminationListeners.add(listener);
	}

	@Override
	public void stop() {
		super.stop();
		for (ProStreamTerminationEventListener listener : terminationListeners) {
			listener.streamStopped(this);
		}
	}
}
