/*
 * Ten token kinds a JSON reader reports: container bounds, names, scalar values and end of
 * document.
 */
package com.fenbelia.lib.gson.stream;

public enum JsonToken {

  BEGIN_ARRAY,
  END_ARRAY,

  BEGIN_OBJECT,
  END_OBJECT,

  NAME,

  STRING,
  NUMBER,
  BOOLEAN,
  NULL,

  END_DOCUMENT
}
