/*
 * Stand-in for Amazon APS's mediation network names.
 */
package com.amazon.device.ads;

public enum DTBAdNetwork { MAX }
