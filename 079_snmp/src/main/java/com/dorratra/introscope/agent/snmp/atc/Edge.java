/*
 * Has no fields, so Gson writes each edge as an empty object.
 */
package com.dorratra.introscope.agent.snmp.atc;

public class Edge {
}
