/*
 * Three strictness levels; their declaration order fixes each constant's ordinal.
 */
package com.fenbelia.lib.gson;

public enum Strictness {
  LENIENT,
  LEGACY_STRICT,
  STRICT,
}
