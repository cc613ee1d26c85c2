/*
 * Given a Gson instance and a type token, returns a TypeAdapter for that type.
 */
package com.fenbelia.lib.gson;

import com.fenbelia.lib.gson.reflect.TypeToken;

public interface TypeAdapterFactory {
  public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);
}
