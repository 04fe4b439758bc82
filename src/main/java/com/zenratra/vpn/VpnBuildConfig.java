/*
 * Build constants: DEBUG follows App.IS_DEBUG, and FLAVOR is empty.
 */
package com.zenratra.vpn;

public class VpnBuildConfig {
  public static final String FLAVOR = "";
  public static final boolean DEBUG = App.IS_DEBUG;
}
