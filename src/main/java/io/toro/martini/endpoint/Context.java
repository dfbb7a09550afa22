package io.toro.martini.endpoint;

/**
 * What a {@link Trigger} fires with: values kept under names.
 */
public interface Context {

  /**
   * get returns values stored here, cast to whatever type its caller expects.
   */
  void put(String key, Object value);

  <T> T get(String key);
}
