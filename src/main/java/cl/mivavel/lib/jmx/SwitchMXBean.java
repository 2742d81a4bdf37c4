/*
 * MXBean exposing a single read-only attribute, the switch version string.
 */
package cl.mivavel.lib.jmx;

public interface SwitchMXBean {

    String getSwitchVersion();
}
