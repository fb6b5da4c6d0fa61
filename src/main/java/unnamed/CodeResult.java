/*
 * Immutable result that holds one integer code.
 */
package unnamed;

public final class CodeResult extends BaseResult {
   public final int code;

   public CodeResult(int code) {
      this.code = code;
   }
}
