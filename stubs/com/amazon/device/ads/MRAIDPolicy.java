/*
 * Stand-in for Amazon APS's MRAID policies.
 */
package com.amazon.device.ads;

public enum MRAIDPolicy { CUSTOM }
