/*
 * Two yes-or-no tests, one for a field and one for a class; a true answer means that field or
 * class is left out.
 */
package com.fenbelia.lib.gson;

public interface ExclusionStrategy {
  /**
   * @param f the field object that is under test
   * @return true if the field should be ignored; otherwise false
   */
  boolean shouldSkipField(FieldAttributes f);

  /**
   * @param clazz the class object that is under test
   * @return true if the class should be ignored; otherwise false
   */
  boolean shouldSkipClass(Class<?> clazz);
}
