package com.dorratra.introscope.agent.grizzly.imdg.data;

import java.io.Serializable;

/**
 * Marker for data stored in distributed/memory grid servers
 */
public interface GridData extends Serializable { }
