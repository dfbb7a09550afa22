package io.toro.martini.endpoint;

/**
 * A trigger that fires later, until it is stopped.
 */
public interface DeferredTrigger<T>
extends Trigger<T> {

  /**
   * Stops the trigger, then runs the callback.
   */
  void stop(Runnable callback);

  /**
   * For callers that need no notice once the trigger has stopped.
   */
  default void stop() {
    stop(() -> { });
  }
}
