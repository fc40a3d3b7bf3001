/*
 * Stand-in for React Native's DeviceEventManagerModule: only its JavaScript module, the device
 * event emitter that JavaScript listens to.
 */
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {

  public interface RCTDeviceEventEmitter {

    void emit(String eventName, Object data);
  }
}
