/*
 * Converts a T value into a JSON element, using a context for nested values.
 */
package com.fenbelia.lib.gson;

import java.lang.reflect.Type;

public interface JsonSerializer<T> {
  public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context);
}
