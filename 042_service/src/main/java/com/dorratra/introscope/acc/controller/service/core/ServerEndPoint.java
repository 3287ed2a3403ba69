package com.dorratra.introscope.acc.controller.service.core;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServerEndPoint {
    protected final String hostName;
    protected final int port;
    protected final String socketType;
    private static final Pattern URL_PATTERN = Pattern.compile("(.*)://(.*):([0-9]*)");

    ServerEndPoint(String socketType, String hostName, int port) {
        this.socketType = validateSocketType(socketType);

        this.hostName = hostName;
        this.port = port;
    }

    /**
     * Copies through the main constructor, so the scheme is validated again.
     */
    ServerEndPoint(ServerEndPoint endPoint) {
        this(endPoint.getSocketType(), endPoint.getHostName(), endPoint.getPort());
    }

    public String getHostName() {
        return hostName;
    }

    public int getPort() {
        return port;
    }

    public String getSocketType() {
        return socketType;
    }

    public String getLocation() {
        return String.format("%s://%s:%d", socketType, hostName, port);
    }

    public void addConnectionProperties(Map<String, String> env) {
    }

    @Override
    public String toString() {
        return getLocation();
    }

    public static ServerEndPoint parse(String url) {
        Matcher matcher = URL_PATTERN.matcher(url);

        if (matcher.matches() && matcher.groupCount() == 3) {
            return new ServerEndPoint(
                    matcher.group(1),
                    matcher.group(2),
                    Integer.valueOf(matcher.group(3)));
        }

        throw new IllegalArgumentException("unknown server endpoint: " + url);
    }

    /**
     * Case-sensitive: "HTTP" is rejected with IllegalArgumentException.
     */
    private static String validateSocketType(String socketType) {
        if ("http".equals(socketType)
                || "https".equals(socketType)
                || "tcp".equals(socketType)
                || "ssl".equals(socketType)) {
            return socketType;
        }
        throw new IllegalArgumentException("unsupported socket type: " + socketType);
    }
}
