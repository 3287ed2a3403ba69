package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter;

/**
 * Constants shared by the MQ name formatters and their helper MQPPLog. MQPPLog reads none of them
 * itself; the name formatters that define the rest are not part of this tree.
 */
public interface Kconstants {
}
