package com.global.iop;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs stubs/Gateway.java in a process of its own on a free port.
 */
public class GatewayProcess implements AutoCloseable {

    public static final String APP_KEY = "testKey";
    public static final String APP_SECRET = "testSecret";

    private final Process process;
    private final String url;

    public GatewayProcess(final String... messageBodies) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/Gateway.java", "0", APP_KEY, APP_SECRET));
        command.addAll(Arrays.asList(messageBodies));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        url = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
    }

    public String getUrl() {
        return url;
    }

    @Override
    public void close() {
        process.destroy();
    }
}
