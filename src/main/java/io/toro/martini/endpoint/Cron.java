/*
 * Keeps a cron expression string as given and returns it unchanged; nothing here validates it.
 */
package io.toro.martini.endpoint;

/**
 * A Quartz cron expression.
 */
public final class Cron {

  private final String expression;

  public Cron(String expression) {
    this.expression = expression;
  }

  public String toExpression() {
    return expression;
  }
}
