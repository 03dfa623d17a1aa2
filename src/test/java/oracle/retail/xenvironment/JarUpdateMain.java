package oracle.retail.xenvironment;

/** The program inside the installer jars the tests apply: it exits with the code it is given. */
public class JarUpdateMain {
   public static void main(String[] argArgs) {
      // No argument or an empty one exits with 0. A non-numeric argument throws
      // NumberFormatException.
      System.exit(argArgs.length > 0 && !argArgs[0].isEmpty() ? Integer.parseInt(argArgs[0]) : 0);
   }
}
