/*
 * Stand-in for the Xstore framework's dtv.util.tree.OrderAddedTree (its maker's code, not served): a tree whose
 * children keep the order they were added in. Nodes are told apart by identity, so one value may stand in several
 * places.
 */
package dtv.util.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class OrderAddedTree<T> implements Tree<T> {
   private final T _root;
   private final Map<T, List<T>> _children = new IdentityHashMap<>();

   public OrderAddedTree(T argRoot) {
      _root = argRoot;
   }

   /** Adds the child as the last child of the parent. */
   public void addChildOf(T argParent, T argChild) {
      _children.computeIfAbsent(argParent, p -> new ArrayList<>()).add(argChild);
   }

   @Override
   public List<T> getChildren(T argNode) {
      return Collections.unmodifiableList(_children.getOrDefault(argNode, Collections.emptyList()));
   }

   @Override
   public T getRoot() {
      return _root;
   }
}
