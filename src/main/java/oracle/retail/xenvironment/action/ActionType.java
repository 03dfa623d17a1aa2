/*
 * Enumerates the kinds of action that routing and execution plans tell apart.
 */
package oracle.retail.xenvironment.action;

public enum ActionType
{
   ATOM,
   ALIAS,
   CHAIN,
   ATOM_ADHOC,
   INDETERMINATE;
}
