// Library-only parts of app.chat2.ChatSdkDispatcher (nv-websocket WebSocket.addListener (ListenerManager) and connectAsynchronously (ConnectThread) internals inlined in openSocket()),
// moved out of the build: the real nv-websocket-client jar holds this code. Lines kept verbatim from the first commit.

// first-commit lines 32-32: import of nv-websocket ListenerManager under its inlined name
import app.events.ListenerRegistry;

// first-commit lines 36-36: import of nv-websocket ConnectThread under its inlined name
import app.net.ConnectThread;

// first-commit lines 947-947: openSocket(): WebSocket.addListener internals (listener manager lookup)
        ListenerRegistry registry = webSocket.listenerRegistry;

// first-commit lines 950-953: openSocket(): WebSocket.addListener internals (ListenerManager.addListener)
        synchronized (registry.listeners) {
            registry.listeners.add(connection);
            registry.dirty = true;
        }

// first-commit lines 955-966: openSocket(): WebSocket.connectAsynchronously internals (ConnectThread, onThreadCreated, start)
            Thread thread = new ConnectThread("ConnectThread", webSocket, 3, 0);
            ListenerRegistry threadListeners = webSocket.listenerRegistry;
            if (threadListeners != null) {
                for (SocketConnection registered : (ArrayList<SocketConnection>) threadListeners.snapshot()) {
                    try {
                        registered.getClass();
                    } catch (Throwable error) {
                        ListenerRegistry.reportError(registered);
                    }
                }
            }
            thread.start();
