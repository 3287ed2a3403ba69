package com.dorratra.introscope.api;

/**
 * Command-line entry point that delegates to the Leak Hunter version printer.
 */
public class IntroscopeLeakHunterVersion {
    public static void main(String[] args) {
        // Arguments are passed through unchanged, with no parsing or checks here.
        com.dorratra.introscope.agent.leakhunter.LeakHunterVersionPrinter.main(args);
    }
}
