/*
 * Holds one installed implementation in a static volatile field, so every thread reads the latest
 * assignment; subclasses implement promoteNameToValue on a JsonReader.
 */
package com.fenbelia.lib.gson.internal;

import com.fenbelia.lib.gson.stream.JsonReader;

import java.io.IOException;

public abstract class JsonReaderInternalAccess {
  /** The installed access implementation. */
  public static volatile JsonReaderInternalAccess INSTANCE;

  public abstract void promoteNameToValue(JsonReader reader) throws IOException;
}
