package io.toro.martini.endpoint;

/**
 * What runs each time an endpoint fires.
 */
@FunctionalInterface
public interface Trigger<T> {

  /**
   * Called once per firing with that firing's context.
   */
  T fire(Context context);
}
