/*
 * Visits a tree in pre-order without recursion, root included, handing each node and its depth to
 * the visitor, which can stop the walk by returning false. Every return is false.
 */
package adobe.jdbc.postgresql.base;

import java.sql.SQLException;

public final class IterativeTreeWalker
  extends SqlTreeWalker
{
  private static String footprint =
     "$Revision$";

  private boolean descend;

  public boolean walk(SqlNode root)
    throws SQLException
  {
    SqlNode myNode;

    if(root == null){
      return false;
    }

    myNode = root;
    depth = 0;

    while (true) {
      descend = true;

      if (visitNode(myNode, depth)) {
        // Remember: myNode is current node
        if (myNode.firstChild != null) {
            myNode = myNode.firstChild;
            depth++;
        } else {
          descend = false;
        }

        if (!descend) {
          // Climbs until an ancestor has a next sibling; reaching depth 0 means the root's subtree
          // is done and the walk ends.
          while (myNode.nextSibling == null && depth != 0 ) {
            myNode = myNode.parent;
            depth--;
          }

          myNode = myNode.nextSibling;

          if (depth == 0) {
            return false;
          }
        }
      } else {
        return false;
      }
    }
  }
}
