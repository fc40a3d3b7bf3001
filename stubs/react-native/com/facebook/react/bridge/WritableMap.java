/*
 * Stand-in for React Native's WritableMap: the string entries that native code hands to
 * JavaScript, kept in insertion order.
 */
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

public class WritableMap {

  private final Map<String, String> entries = new LinkedHashMap<>();

  public void putString(String key, String value) {
    entries.put(key, value);
  }

  public String getString(String key) {
    return entries.get(key);
  }

  @Override
  public String toString() {
    return entries.toString();
  }
}
