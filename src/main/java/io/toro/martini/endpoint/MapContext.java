/*
 * Stores context values in a HashMap; get returns null for a missing key, and its unchecked cast
 * only fails where the caller uses the result.
 */
package io.toro.martini.endpoint;

import java.util.HashMap;
import java.util.Map;

/**
 * A {@link Context} kept in a map.
 */
final class MapContext
implements Context {

  private final Map<String, Object> values = new HashMap<>();

  @Override
  public void put(String key, Object value) {
    values.put(key, value);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T get(String key) {
    return (T)values.get(key);
  }
}
