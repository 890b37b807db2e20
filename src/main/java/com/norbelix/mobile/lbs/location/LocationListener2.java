/*
 * Receives engine events; LocationService.RemoteListenerWrapper implements it to forward each call
 * to a remote InnLocationListener.
 */
package com.norbelix.mobile.lbs.location;

public interface LocationListener2
{
  public abstract void onLocation(QHLocation location);

  public abstract void onDistance(float distance);

  public abstract void onExtraBoolean(String key, boolean value);

  public abstract void onExtraInt(String key, int value);

  public abstract void onError(int errorCode);

  public abstract void onStatus(int status);
}
