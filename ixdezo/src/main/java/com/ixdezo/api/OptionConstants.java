/*
 * Referential-action codes 0 to 4, plus a reflective helper that maps a value back to its
 * constant's name.
 */
package com.ixdezo.api;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Constants for common use in all pieces of the application.
 */
public interface OptionConstants
{
  // General constants
  public final static int OPTION_NO_ACTION = 0,
    OPTION_RESTRICT = 1,
    OPTION_CASCADE = 2,
    OPTION_SET_NULL = 3,
    OPTION_SET_DEFAULT = 4;

  static class OptionConstantsUtil
  {
    /**
     * Scans public static final fields and returns the first name whose value equals val. An
     * Integer 2 gives "OPTION_CASCADE", but a Long 2 matches nothing. With no match the result is
     * "0", a number rather than a name.
     */
    public static String valueToConstant(Object val)
    {
      String res = Integer.toString(OPTION_NO_ACTION);

      for (Field f : OptionConstants.class.getDeclaredFields())
      {
        int mod = f.getModifiers();

        if (Modifier.isStatic(mod) && Modifier.isPublic(mod) && Modifier.isFinal(mod))
        {
          try
          {
            if (f.get(null).equals(val))
            {
              res = f.getName();
              break;
            }
          }
          catch (IllegalAccessException ignore)
          {
            break;
          }
        }
      }

      return res;
    }
  }

}
