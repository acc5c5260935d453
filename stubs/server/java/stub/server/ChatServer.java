package stub.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in of the app's server for runs and tests: a small working replacement of the server at
 * https://live.chathost.example, in memory, started from one command or in-process.
 *
 * <p>Ports: HTTPS (com.sun.net.httpserver) listens on 443 and the WebSocket (Java-WebSocket, WSS)
 * on its own port, 8443 by default: the two servers cannot share one port. /app/auth/config
 * therefore answers websocket_url = wss://live.chathost.example:8443/ws, which the client takes in
 * place of its default wss://live.chathost.example/ws (HostApiClient.resolveWebSocketUrl keeps the
 * port; RealtimeProtocol.validateWebSocketUrl accepts it).
 *
 * <p>Clients reach it by name with -Djdk.net.hosts.file=target/chathost/hosts and trust its
 * self-signed certificate with -Djavax.net.ssl.trustStore=target/chathost/truststore.p12
 * (password changeit); {@link Tls} writes both at start.
 *
 * <p>Run: {@code mvn -q -B test-compile exec:java -Dexec.mainClass=stub.server.ChatServer
 * -Dexec.classpathScope=test} [-Dexec.args="--port 443 --ws-port 8443"]; it prints where it listens,
 * then reads console commands (a second user acting: "help") until stopped. In-process:
 * {@link #start(Options)} returns a {@link Handle} with stop().
 */
public final class ChatServer {
    private ChatServer() {}

    /** Settings of one server. */
    public static final class Options {
        public int httpsPort = 443;
        public int wsPort = 8443;
        /** The loopback address to listen on: -Dchathost.address (default 127.0.0.1), so parallel runs need not share 443. */
        public String bindAddress = System.getProperty("chathost.address", "127.0.0.1");
        public Path dir = Path.of("target", "chathost");
        public String appName = "IM";
        public boolean registerEnabled = true;
        public boolean registerCaptcha = false;
        public boolean loginCaptcha = false;
        /** While set, POST /app/auth/token answers 503, so the app's IM session cannot start (console: config refuse_token). */
        public boolean refuseToken = false;
        public long tokenTtlMs = 2 * 3600 * 1000L;
        public boolean pushEnabled = true;
        public String pushAppKey = "chathost-umeng-app-key";
        public String pushMessageSecret = "chathost-umeng-message-secret";
        public int trtcAppId = 1400000001;
        public long recallWindowMs = 120000;
        public long maxImageBytes = 20L << 20, maxVoiceBytes = 10L << 20, maxVoiceMs = 60000,
                maxVideoBytes = 100L << 20, maxFileBytes = 100L << 20;
        /** The bound ports (set at start; differ from the asked ones when those are 0). */
        int boundHttpsPort, boundWsPort;

        /** https://live.chathost.example[:port]. */
        public String origin() {
            return "https://" + Tls.HOST + (boundHttpsPort == 443 ? "" : ":" + boundHttpsPort);
        }

        public String websocketUrl() {
            return "wss://" + Tls.HOST + ":" + boundWsPort + "/ws";
        }
    }

    /** A running server. */
    public static final class Handle implements AutoCloseable {
        public final Store store;
        public final Realtime realtime;
        public final Http.Router router;
        public final Tls tls;
        public final Console console;
        public final int httpsPort;
        public final int wsPort;
        private final HttpsServer https;
        private final ExecutorService workers;
        private final ScheduledExecutorService timer;

        Handle(Store store, Realtime realtime, Http.Router router, Tls tls, HttpsServer https, ExecutorService workers,
                ScheduledExecutorService timer) {
            this.store = store;
            this.realtime = realtime;
            this.router = router;
            this.tls = tls;
            this.https = https;
            this.workers = workers;
            this.timer = timer;
            this.httpsPort = https.getAddress().getPort();
            this.wsPort = realtime.getPort();
            this.console = new Console(this);
        }

        /** Runs one console command (a second user acting) and returns its output. */
        public String exec(String line) {
            return console.run(line);
        }

        @Override
        public void close() {
            stop();
        }

        public void stop() {
            https.stop(0);
            try {
                realtime.stop(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            timer.shutdownNow();
            workers.shutdownNow();
        }
    }

    private static Handle shared;

    /**
     * The one server of this JVM on 443/8443, started on first use. Tests and the start driver reach it through the
     * system class loader (see the tests' TestServer), so every Robolectric sandbox talks to the same server.
     */
    public static synchronized Handle shared() throws Exception {
        if (shared == null) shared = start(443, 8443);
        return shared;
    }

    /** Starts a server with default options on the given ports (0: any free port). */
    public static Handle start(int httpsPort, int wsPort) throws Exception {
        Options options = new Options();
        options.httpsPort = httpsPort;
        options.wsPort = wsPort;
        return start(options);
    }

    public static Handle start(Options options) throws Exception {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        Tls tls = Tls.prepare(options.dir, options.bindAddress);
        Store store = new Store(options);
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(daemon("chathost-timer"));
        Realtime realtime = new Realtime(store, new InetSocketAddress(options.bindAddress, options.wsPort),
                tls.serverContext(), timer);
        realtime.start();
        if (!realtime.started.await(10, TimeUnit.SECONDS) || realtime.startError != null) {
            timer.shutdownNow();
            throw new IllegalStateException("WebSocket server did not start on port " + options.wsPort, realtime.startError);
        }
        Http.Router router = new Http.Router(store);
        new AccountHandler(store, realtime).register(router);
        new ContactHandler(store, realtime).register(router);
        new ChatHandler(store, realtime).register(router);
        new GroupHandler(store, realtime).register(router);
        new MediaHandler(store, realtime).register(router);
        CallHandler calls = new CallHandler(store, realtime);
        calls.register(router);
        HttpsServer https;
        try {
            https = HttpsServer.create(new InetSocketAddress(options.bindAddress, options.httpsPort), 64);
        } catch (java.io.IOException e) {
            realtime.stop(1000);
            timer.shutdownNow();
            throw e;
        }
        https.setHttpsConfigurator(new HttpsConfigurator(tls.serverContext()));
        https.createContext("/", Http.adapter(router));
        ExecutorService workers = Executors.newCachedThreadPool(daemon("chathost-https"));
        https.setExecutor(workers);
        https.start();
        options.boundHttpsPort = https.getAddress().getPort();
        options.boundWsPort = realtime.getPort();
        timer.scheduleAtFixedRate(() -> {
            synchronized (store) {
                calls.sweep();
            }
        }, 1, 1, TimeUnit.SECONDS);
        return new Handle(store, realtime, router, tls, https, workers, timer);
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    /** Starts from the command line, prints where it listens, then runs console commands from stdin. */
    public static void main(String[] args) throws Exception {
        Options options = new Options();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": options.httpsPort = Integer.parseInt(args[++i]); break;
                case "--ws-port": options.wsPort = Integer.parseInt(args[++i]); break;
                case "--bind": options.bindAddress = args[++i]; break;
                case "--dir": options.dir = Path.of(args[++i]); break;
                case "--register-captcha": options.registerCaptcha = true; break;
                case "--login-captcha": options.loginCaptcha = true; break;
                case "--no-register": options.registerEnabled = false; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]
                        + " (--port N --ws-port N --bind ADDR --dir DIR --register-captcha --login-captcha --no-register)");
            }
        }
        Handle handle = start(options);
        Runtime.getRuntime().addShutdownHook(new Thread(handle::stop));
        System.out.println("[server] HTTPS " + options.origin() + " on " + options.bindAddress + ":" + handle.httpsPort);
        System.out.println("[server] WSS   " + options.websocketUrl() + " on " + options.bindAddress + ":" + handle.wsPort);
        System.out.println("[server] client JVM settings: " + handle.tls.jvmSettings());
        System.out.println("[server] curl --resolve " + Tls.HOST + ":" + handle.httpsPort + ":127.0.0.1 --cacert "
                + handle.tls.certificate.toAbsolutePath() + " " + options.origin() + "/app/auth/config");
        System.out.println("[server] console ready: type help");
        handle.realtime.watchers.add(handle.console::watch);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if ("quit".equals(line.trim())) {
                handle.stop();
                System.exit(0);
            }
            String out = handle.exec(line);
            if (!out.isEmpty()) System.out.println(out);
        }
        // stdin closed (started in the background): keep serving until stopped
        Thread.currentThread().join();
    }
}
