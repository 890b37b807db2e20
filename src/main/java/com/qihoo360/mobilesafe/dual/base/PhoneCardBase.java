package com.qihoo360.mobilesafe.dual.base;

/**
 * Declares no members; the supertype of one SIM card of a dual-SIM phone
 * (BaseDualTelephonyByIntentImp.PhoneCardImp).
 */
public abstract class PhoneCardBase {
}
