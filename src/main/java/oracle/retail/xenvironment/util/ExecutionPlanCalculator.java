package oracle.retail.xenvironment.util;

import dtv.util.tree.OrderAddedTree;
import dtv.util.tree.Tree;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

import oracle.retail.xenvironment.action.ActionDescriptor;
import oracle.retail.xenvironment.action.ActionType;
import oracle.retail.xenvironment.atoms.AtomFactory;
import oracle.retail.xenvironment.config.XenvironmentProperties;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;

/**
 * Builds an ordered tree of action descriptors from the chain, atom and alias properties. The atom
 * factory must be set before an unlisted name reaches the bean lookup in determineActionType.
 */
public class ExecutionPlanCalculator {

    private static final Logger _logger = LogManager.getLogger(ExecutionPlanCalculator.class);

    private AtomFactory _atomFactory;

    @Inject
    private XenvironmentProperties _properties;

    /**
     * Given an action name, build an ordered tree of action descriptors.
     *
     * @param argChainName - The top action to execute.
     * @return An ordered tree of action-descriptors to execute.
     */
    public OrderAddedTree<ActionDescriptor> buildExecutionPlan(String argChainName) {
        ActionDescriptor aDescriptor = new ActionDescriptor(argChainName, ActionType.CHAIN);
        // The root path holds only the chain name. Each descendant's path is built by prepending
        // its own name to this one.
        LinkedList<String> aPath = new LinkedList<>();
        aPath.add(argChainName);
        aDescriptor.setActionPath(aPath);
        OrderAddedTree<ActionDescriptor> aTree = new OrderAddedTree<>(aDescriptor);
        buildChainWithInserts(aTree, aDescriptor);
        return aTree;
    }

    /**
     * Determine the token's type, searching in order by atom, chain, alias, then ad-hoc atom bean.
     *
     * @param argActionName - The action or atom name
     * @return - The type of the action.
     */
    public ActionType determineActionType(String argActionName) {
        // The checks run in this order, so a name defined both as an atom and as a chain resolves
        // to ATOM. The bean lookup is reached only when no property key matches.
        if (_properties.get("atom." + argActionName + ".class") != null) {
            return ActionType.ATOM;
        } else if (_properties.get("chain." + argActionName + ".atoms") != null) {
            return ActionType.CHAIN;
        } else if (_properties.get("alias." + argActionName + ".action") != null) {
            return ActionType.ALIAS;
        } else {
            try {
                // Only the bean's existence matters, and the returned atom is discarded. The name
                // is uncapitalized first, so "MyAtom" looks up the bean "myAtom".
                _atomFactory.getAtom(StringUtils.uncapitalize(argActionName));
                return ActionType.ATOM_ADHOC;
            } catch (NoSuchBeanDefinitionException ex) {
                throw new IllegalArgumentException("Action not found: " + argActionName);
            }
        }
    }

    public final void setAtomFactory(AtomFactory argAtomFactory) {
        _atomFactory = argAtomFactory;
    }

    /**
     * Recursively walk the children of the given root action descriptor and
     * log each descriptor of the plan.
     *
     * @param argExecutionPlan The tree holding the plan.
     * @param argRoot The root action descriptor to start from.
     */
    public void writePlan(Tree<ActionDescriptor> argExecutionPlan, ActionDescriptor argRoot) {
        _logger.debug("processing: " + argRoot.getActionName());
        // Only CHAIN descriptors have children to walk. Children are logged before their parent,
        // so the log lists the plan bottom-up.
        if (argRoot.getActionType().equals(ActionType.CHAIN)) {
            for (ActionDescriptor ad : argExecutionPlan.getChildren(argRoot)) {
                writePlan(argExecutionPlan, ad);
            }
        }
        _logger.debug("Name: "
                + argRoot.getActionName()
                + " Type: "
                + argRoot.getActionType()
                + " Path: "
                + argRoot.getActionPath());
    }

    /*
     * Given a chain name, find all the atoms referred to in that chain along with any
     * insert-befores and insert-afters and add them to the tree.
     * */
    private void buildChainWithInserts(OrderAddedTree<ActionDescriptor> argTree, ActionDescriptor argAction) {
        String chainName = argAction.getActionName();
        ActionType actionType = argAction.getActionType();
        LinkedList<String> chainPath = argAction.getActionPath();

        switch (actionType) {
            // INDETERMINATE is rejected. Every other non-chain type is a leaf and ends the
            // recursion.
            case INDETERMINATE:
                throw new IllegalArgumentException("Action " + argAction.getActionName() + " not found.");
            case CHAIN:
                List<String> actionNameList = Arrays.asList(StringUtils.split(_properties.get("chain." + chainName + ".atoms"), ' '));
                List<String> actionNameListPlusInserts = new LinkedList<>();
                for (String actionName : actionNameList) {
                    // Each listed action is wrapped by its own inserts. With atoms "a b" and
                    // insertbefore.b = "x", the order is a, x, b.
                    actionNameListPlusInserts.addAll(Arrays.asList(_properties.array("chain." + chainName + ".insertbefore." + actionName)));
                    actionNameListPlusInserts.add(actionName);
                    actionNameListPlusInserts.addAll(Arrays.asList(_properties.array("chain." + chainName + ".insertafter." + actionName)));
                }
                for (String actionName : actionNameListPlusInserts) {
                    // Empty names are skipped and get no descriptor, so they never reach
                    // determineActionType.
                    if (StringUtils.isEmpty(actionName)) {
                        _logger.debug("Extra space found in action list, moving on.");
                        continue;
                    }
                    ActionDescriptor aDescriptor = new ActionDescriptor(actionName, determineActionType(actionName));
                    LinkedList<String> aPath = new LinkedList<>();
                    aPath.addAll(chainPath);
                    // Prepending keeps the innermost action first. For top > sub > a, the path of
                    // a is [a, sub, top].
                    aPath.add(0, actionName);
                    aDescriptor.setActionPath(aPath);
                    // The child is attached before recursing, so it is already in the tree when
                    // its own children are added under it.
                    argTree.addChildOf(argAction, aDescriptor);
                    buildChainWithInserts(argTree, aDescriptor);
                }
                break;
            default:
                break;
        }
    }

}
