package io.toro.martini.endpoint;

/**
 * Creates the deferred triggers of one kind of endpoint.
 */
public abstract class BaseDeferredTriggerFactory<E, T> {

  private final Class<E> endpointClass;

  BaseDeferredTriggerFactory(Class<E> endpointClass) {
    this.endpointClass = endpointClass;
  }

  /**
   * Returns a deferred trigger that runs the given trigger for this endpoint.
   */
  public abstract DeferredTrigger<T> create(E endpoint, Trigger<T> trigger);
}
