/*
 * Maps a reflected Java field to the string name used in its place.
 */
package com.fenbelia.lib.gson;

import java.lang.reflect.Field;

/**
 * Naming policy used to translate/alter the field names from Java fields to
 * some other string representation.
 */
public interface FieldNamingStrategy {
  String translateName(Field f);
}
