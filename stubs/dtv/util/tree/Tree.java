/*
 * Stand-in for the Xstore framework's dtv.util.tree.Tree (its maker's code, not served): a rooted tree.
 */
package dtv.util.tree;

import java.util.List;

public interface Tree<T> {
   T getRoot();

   /** @return the children of the node, in order; empty for a leaf */
   List<T> getChildren(T argNode);
}
