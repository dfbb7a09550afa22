package io.toro.martini.endpoint;

import com.google.common.base.Preconditions;

/**
 * A {@link Context} that hands every call to another one.
 */
class DelegatingContext
implements Context {

  private final Context delegate;

  DelegatingContext(Context delegate) {
    // Fails at construction on null, so no later call meets a null delegate.
    this.delegate = Preconditions.checkNotNull(delegate, "null context");
  }

  @Override
  public void put(String key, Object value) {
    delegate.put(key, value);
  }

  @Override
  public <T> T get(String key) {
    return delegate.get(key);
  }
}
