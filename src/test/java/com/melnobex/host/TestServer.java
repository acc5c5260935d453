package com.melnobex.host;

/**
 * Reaches the server stand-in (stub.server.ChatServer) of this JVM, started once on 443/8443. It is loaded through the
 * system class loader, not Robolectric's sandbox, so every test class and the start driver share one server. The JVM
 * points live.chathost.example at it with -Djdk.net.hosts.file and trusts its certificate with -Djavax.net.ssl.trustStore
 * (pom.xml's surefire argLine, tools/start.sh).
 */
public final class TestServer {
    private TestServer() {
    }

    /** Starts the server if it is not running yet. */
    public static Object start() throws Exception {
        return ClassLoader.getSystemClassLoader().loadClass("stub.server.ChatServer").getMethod("shared").invoke(null);
    }

    /** Runs a console command on the server (another user acting: register, login, send, accept, call, ...). */
    public static String exec(String line) throws Exception {
        Object handle = start();
        return (String) handle.getClass().getMethod("exec", String.class).invoke(handle, line);
    }
}
