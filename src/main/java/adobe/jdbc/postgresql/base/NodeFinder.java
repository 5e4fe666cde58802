/*
 * Finds the first node of a given type in pre-order, root included: visit returns false on the
 * first match, which stops the IterativeTreeWalker and leaves that node in foundNode, or null when
 * none matches.
 */
package adobe.jdbc.postgresql.base;

import adobe.jdbc.postgresql.util.ObjectVector;

import java.sql.SQLException;

public class NodeFinder
  implements BaseSQLTreeTraversalVisitor
{
  private static String footprint =
     "$Revision$";

  int targetType;

  SqlNode foundNode;

  private ObjectVector pendingNodes;

  protected SqlNode findFirstOfType(SqlNode root, int fType, BaseExceptions exceptions)
    throws SQLException
  {
    IterativeTreeWalker walker = new IterativeTreeWalker();

    // Cleared on each call so a reused finder never returns an earlier match.
    foundNode = null;
    targetType = fType;

    walker.setExceptions(exceptions);
    walker.setVisitor(this);
    walker.walk(root);

    return foundNode;
  }

  @Override
  public boolean visit(SqlNode currNode, int depth)
    throws SQLException
  {
    boolean success = true;
    if (currNode.type == targetType) {
      success = false;
      foundNode = currNode;
    }

    return success;
  }
}
