package com.dorratra.introscope.agent.grizzly.imdg.data;

import java.io.Serializable;

/**
 * Interface/contract for keys of data stored in distributed/memory grid servers
 */
public interface GridKey extends Serializable { }
