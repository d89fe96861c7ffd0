// Stand-in for GeckoView's WebExtension (GeckoView is a browser engine that no registry serves
// here): an installed extension, its native-messaging ports and their senders.
package org.mozilla.geckoview;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WebExtension {
    public final String id;
    public final MetaData metaData;
    BackgroundPage page;
    boolean allowedInPrivateBrowsing;
    private final Map<String, MessageDelegate> delegates = new HashMap<>();
    private final List<Port> connecting = new ArrayList<>();

    WebExtension(String id, String baseUrl) { this.id = id; metaData = new MetaData(baseUrl); }

    public static class MetaData {
        public final String baseUrl;
        MetaData(String baseUrl) { this.baseUrl = baseUrl; }
    }

    /** Native ports of nativeApp reach this delegate; a port that connected earlier waits for it. */
    public void setMessageDelegate(MessageDelegate delegate, String nativeApp) {
        delegates.put(nativeApp, delegate);
        for (Port port : new ArrayList<>(connecting)) if (port.name.equals(nativeApp)) { connecting.remove(port); connect(port); }
    }

    public MessageDelegate getMessageDelegate(String nativeApp) { return delegates.get(nativeApp); }

    void connect(Port port) {
        MessageDelegate delegate = delegates.get(port.name);
        if (delegate == null) connecting.add(port); else post(() -> delegate.onConnect(port));
    }

    static void post(Runnable task) { new Handler(Looper.getMainLooper()).post(task); }

    public interface MessageDelegate {
        default void onConnect(Port port) {}
    }

    public interface PortDelegate {
        default void onPortMessage(Object message, Port port) {}
        default void onDisconnect(Port port) {}
    }

    public static class MessageSender {
        public static final int ENV_TYPE_EXTENSION = 1, ENV_TYPE_CONTENT_SCRIPT = 2;
        public final WebExtension webExtension;
        public final GeckoSession session;
        public final String url;
        public final int environmentType;

        public MessageSender(WebExtension webExtension, GeckoSession session, String url, int environmentType) {
            this.webExtension = webExtension; this.session = session; this.url = url; this.environmentType = environmentType;
        }
    }

    /** One native-messaging connection; messages from the extension wait until a delegate is set. */
    public static class Port {
        public final String name;
        public final MessageSender sender;
        final BackgroundPage page;
        private PortDelegate delegate;
        private boolean disconnected;
        private final List<Object> waiting = new ArrayList<>();

        public Port(String name, MessageSender sender) { this(name, sender, null); }
        Port(String name, MessageSender sender, BackgroundPage page) { this.name = name; this.sender = sender; this.page = page; }

        public void setDelegate(PortDelegate delegate) {
            this.delegate = delegate;
            for (Object message : waiting) receive(message);
            waiting.clear();
        }

        /** The app posts to the extension's side of the port. */
        public void postMessage(JSONObject message) {
            String text = message.toString();
            if (page != null && !disconnected) post(() -> page.deliver(this, text));
        }

        /** The extension's side posts a message to the app. */
        public void receive(Object message) {
            if (disconnected) return;
            PortDelegate current = delegate;
            if (current == null) waiting.add(message); else post(() -> current.onPortMessage(message, this));
        }

        /**
         * Here this only stops later messages in both directions. The extension's side gets no
         * onDisconnect event, as it does in GeckoView.
         */
        public void disconnect() { disconnected = true; }
    }
}
