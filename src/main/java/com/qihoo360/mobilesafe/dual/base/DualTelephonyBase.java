package com.qihoo360.mobilesafe.dual.base;

/**
 * Empty abstract base that dual-SIM telephony classes extend; it declares no members.
 */
public abstract class DualTelephonyBase {
}
