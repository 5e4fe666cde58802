/*
 * Walks recursively in post-order over root's descendants, not root itself. A false from visiting
 * a child skips only that child's later siblings; subtree results are ignored.
 */
package adobe.jdbc.postgresql.base;

import java.sql.SQLException;

public final class RecursiveTreeWalker
  extends SqlTreeWalker
{
  private static String footprint =
     "$Revision$";

  public boolean walk(SqlNode root)
    throws SQLException
  {
    boolean fRtn = true;
    SqlNode myNode;

    // With the base depth of -1, root's children are visited at depth 0.
    depth++;

    if ((root != null) && (fRtn)) {
      myNode = root.getFirstChild();

      while (myNode != null && fRtn) {
        // children first; their result does not stop the walk
        walk(myNode);

        fRtn = visitNode(myNode, depth);

        myNode = myNode.getNextSibling();
      }
    }

    depth--;

    return fRtn;
  }
}
