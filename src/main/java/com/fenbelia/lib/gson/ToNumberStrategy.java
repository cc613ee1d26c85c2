/*
 * Reads the next JSON value from a JsonReader and returns it as a Number.
 */
package com.fenbelia.lib.gson;

import com.fenbelia.lib.gson.stream.JsonReader;

import java.io.IOException;

public interface ToNumberStrategy {
  Number readNumber(JsonReader in) throws IOException;
}
