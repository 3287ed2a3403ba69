package com.dorratra.introscope.epagent.http;

/**
 * Host, process and agent fields of a feed payload, checked by the servlets during validation
 */
 class FeedBundle {
    private String host;
    private String process;
    private String agent;

    FeedBundle() {}

    FeedBundle( String inhost, String inprocess, String inagent ) {
        host = inhost;
        process = inprocess;
        agent = inagent;
    }

    public String getHost() {
        return host;
    }

    public String getProcess() {
        return process;
    }

    public String getAgent() {
        return agent;
    }
}
