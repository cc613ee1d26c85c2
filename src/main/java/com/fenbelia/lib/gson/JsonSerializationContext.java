/*
 * Turns an object into a JSON element, with or without an explicit source type.
 */
package com.fenbelia.lib.gson;

import java.lang.reflect.Type;

public interface JsonSerializationContext {
  public JsonElement serialize(Object src);
  public JsonElement serialize(Object src, Type typeOfSrc);
}
