/*
 * Gives back the Atom instance to run for a given class name string.
 */
package oracle.retail.xenvironment.atoms;

public interface AtomFactory {
    Atom getAtom(String className);
}
