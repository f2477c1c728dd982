package st.suite.android.suitestinstrumentalservice.util;

import android.support.annotation.Nullable;

import java.lang.reflect.Field;

public class ReflectionHelper
{
  /**
   * Set field value
   * Returns false if the field could not be set via reflection
   *
   * @param tClass - class for which field shall be set
   */
  public static boolean setFieldValue(Class<?> tClass, Object object, String fieldName, Object value)
  {
    // Any failure, including a missing field, access denial or a type mismatch, is reported as
    // false rather than thrown.
    try
    {
      // getDeclaredField only sees fields declared on tClass itself, not inherited ones, so pass
      // the declaring class.
      final Field field = tClass.getDeclaredField(fieldName);
      final boolean isAccessible = field.isAccessible();

      field.setAccessible(true);
      field.set(object, value);
      // Restores the previous accessibility flag after the write.
      field.setAccessible(isAccessible);

      return true;
    } catch (Exception e)
    {
      return false;
    }
  }

  @Nullable
  public static Object getFieldValue(Class<?> tClass, Object object, String fieldName)
  {
    try
    {
      final Field field = tClass.getDeclaredField(fieldName);
      final boolean isAccessible = field.isAccessible();

      field.setAccessible(true);
      Object value = field.get(object);
      field.setAccessible(isAccessible);

      return value;
    } catch (NoSuchFieldException | IllegalAccessException e)
    {
      // A null result is ambiguous: it is returned both on failure and when the field holds null.
      return null;
    }
  }
}
