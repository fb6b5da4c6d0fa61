/*
 * Null-safe equality: two nulls, or the same reference, are equal without calling equals.
 */
package unnamed;

public abstract class ObjectEquals extends BaseHelper {
   public static boolean objectsEqual(Object left, Object right) {
      return left == right || left != null && left.equals(right);
   }
}
