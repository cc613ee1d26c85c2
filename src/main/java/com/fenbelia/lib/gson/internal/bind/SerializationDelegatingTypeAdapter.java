package com.fenbelia.lib.gson.internal.bind;

import com.fenbelia.lib.gson.TypeAdapter;

/**
 * A type adapter that can expose the delegate it uses for serialization.
 */
public abstract class SerializationDelegatingTypeAdapter<T> extends TypeAdapter<T> {

  /** Returns the delegate used for serialization. */
  public abstract TypeAdapter<T> getSerializationDelegate();
}
