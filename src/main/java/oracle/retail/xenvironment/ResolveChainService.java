/*
 * Answers an IPC request by building the execution plan for the chain named in the request's chain
 * parameter and returning it as an HTML fragment under the key htmlResult. invoke asks
 * ExecutionPlanCalculator to build the plan tree and write it. getActionListHtml then walks the
 * tree recursively from its root, nesting a list for each chain, and escapeHtml encodes every name
 * placed in the markup.
 */
package oracle.retail.xenvironment;

import dtv.ipc.server.IIpcService;
import dtv.ipc.server.IpcRequest;
import dtv.util.tree.OrderAddedTree;
import dtv.util.tree.Tree;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import oracle.retail.xenvironment.action.ActionDescriptor;
import oracle.retail.xenvironment.action.ActionType;
import oracle.retail.xenvironment.util.ExecutionPlanCalculator;

/**
 * This class's invoke method is meant to be used in an IPC call to get the execution
 * plan of a chain. It returns an HTML snippet of the execution plan as a map object
 * for that IPC call.
 *
 */
public class ResolveChainService implements IIpcService
{
    @Inject
    private ExecutionPlanCalculator _executionPlanCalculator;

    @Override
    public Map<String,String> invoke(IpcRequest argRequest)
    {
        String chain = argRequest.getParams().get("chain");

        OrderAddedTree<ActionDescriptor> executionPlan = _executionPlanCalculator.buildExecutionPlan(chain);
        _executionPlanCalculator.writePlan(executionPlan, executionPlan.getRoot());

        // 500 is only an initial capacity; the builder grows as needed.
        StringBuilder sb = new StringBuilder(500);
        // Escaping stops markup characters in the chain name from being read as HTML; for example,
        // a&b becomes a&amp;b.
        sb.append("<title>Chain Execution Plan: " + escapeHtml(chain) + "</title>");
        sb.append("<body><h1>Chain Execution Plan: " + escapeHtml(chain) + "</h1>");
        sb.append("<div class='tree'>"); // NON-NLS
        sb.append("<ul>"); // NON-NLS
        sb.append(getActionListHtml(executionPlan, executionPlan.getRoot()));
        sb.append("</ul>"); // NON-NLS
        sb.append("</div>");// NON-NLS
        Map<String,String> resultMap = new HashMap<>();
        resultMap.put("htmlResult", sb.toString());
        return resultMap;
    }

    /**
     * Example: a root chain A with a child action B and a child chain C that holds D yields
     * <li>Chain: A<ul><li>B</li><li>Chain: C<ul><li>D</li></ul></li></ul></li>.
     */
    private StringBuffer getActionListHtml(Tree<ActionDescriptor> argExecutionPlan,
                                           ActionDescriptor argRoot)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("<li>Chain: " + escapeHtml(argRoot.getActionName()));
        sb.append("<ul>");
        for (ActionDescriptor childActionDescriptor : argExecutionPlan.getChildren(argRoot))
        {
            // A chain child recurses, so its actions nest one level deeper; any other type becomes
            // a single list item.
            if (childActionDescriptor.getActionType().equals(ActionType.CHAIN))
            {
                sb.append(getActionListHtml(argExecutionPlan, childActionDescriptor));
                continue;
            }
            sb.append("<li>" + escapeHtml(childActionDescriptor.getActionName()) + "</li>");
        }
        sb.append("</ul>");
        sb.append("</li>");
        return sb;
    }

    private static String escapeHtml(String argText)
    {
        // Null passes through unchanged, and string concatenation then writes it as the text null.
        if (argText == null)
        {
            return null;
        }
        StringBuilder escaped = new StringBuilder(argText.length());
        for (int i = 0; i < argText.length(); i++)
        {
            char c = argText.charAt(i);
            // Covers the five characters that have special meaning in HTML text and quoted
            // attributes; every other character is copied as is.
            switch (c)
            {
                case '<':
                    escaped.append("&lt;");
                    break;
                case '>':
                    escaped.append("&gt;");
                    break;
                case '&':
                    escaped.append("&amp;");
                    break;
                case '"':
                    escaped.append("&quot;");
                    break;
                case '\'':
                    escaped.append("&#39;");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
