/*
 * Returns a T from a construct call that takes no arguments.
 */
package com.fenbelia.lib.gson.internal;

public interface ObjectConstructor<T> {
  
  public T construct();
}
