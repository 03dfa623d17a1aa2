/*
 * Stand-in for the Xstore framework's dtv.util.CompositeObject (its maker's code, not served): value pairs.
 */
package dtv.util;

public class CompositeObject {
   public static <A, B> TwoPiece<A, B> make(A argA, B argB) {
      return new TwoPiece<>(argA, argB);
   }

   /** Two values held together. */
   public static class TwoPiece<A, B> {
      private final A _a;
      private final B _b;

      public TwoPiece(A argA, B argB) {
         _a = argA;
         _b = argB;
      }
   }
}
