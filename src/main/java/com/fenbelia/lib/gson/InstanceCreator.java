/*
 * Produces an instance of T for a given reflected type.
 */
package com.fenbelia.lib.gson;

import java.lang.reflect.Type;

public interface InstanceCreator<T> {
  public T createInstance(Type type);
}
