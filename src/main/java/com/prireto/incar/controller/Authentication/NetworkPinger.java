package com.prireto.incar.controller.Authentication;

import java.io.IOException;

public final class NetworkPinger{

    private NetworkPinger() {}

    /**
     * Runs the system ping once and blocks until it exits. Returns true only for exit code 0.
     */
    public final boolean ping(String host) throws IOException, InterruptedException {
        Runtime runtime = Runtime.getRuntime();
        // Host is passed as a single argument so it cannot add further ping options
        Process ping = runtime.exec(new String[]{"ping", "-c", "1", host});
        ping.waitFor();
        return ping.exitValue() == 0;
    }

    private static final String logTag = "[NETWORKPING]";
    public static final NetworkPinger INSTANCE = new NetworkPinger();

}
