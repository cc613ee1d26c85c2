/*
 * Converts a JSON element into T, passing nested values through the context.
 */
package com.fenbelia.lib.gson;

import java.lang.reflect.Type;

public interface JsonDeserializer<T> {
  
  public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException;
}
