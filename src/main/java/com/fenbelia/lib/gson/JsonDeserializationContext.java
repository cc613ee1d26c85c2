/*
 * Callback that turns a JSON element into an object of the requested type.
 */
package com.fenbelia.lib.gson;

import java.lang.reflect.Type;

public interface JsonDeserializationContext {
  
  public <T> T deserialize(JsonElement json, Type typeOfT) throws JsonParseException;
}
