/*
 * Stand-in for WebLogic's server services handle (weblogic.common.T3ServicesDef) that the server
 * hands to startup classes. No member of it is called by the project.
 */
package weblogic.common;

public interface T3ServicesDef {
}
