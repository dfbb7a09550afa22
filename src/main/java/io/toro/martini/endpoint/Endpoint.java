package io.toro.martini.endpoint;

/**
 * A named source of events in a package.
 */
public interface Endpoint {

  /**
   * SCHEDULER is the only type; SchedulerEndpoint implements this interface.
   */
  enum Type {
    SCHEDULER
  }

  enum Status {
    STARTED,
    STOPPED
  }

  String name();

  String packageName();

  Status status();
}
