/*
 * Reports whether anything meaningful follows the first statement separator in a pre-order walk:
 * after a STATEMENT_SEPARATOR, the first node whose type is not WHITESPACE, UNKNOWN or UNUSED_1021
 * sets found and stops the walk.
 */
package adobe.jdbc.postgresql.base;

import java.sql.SQLException;

final class SeparatorTailChecker
  implements BaseSQLTreeTraversalVisitor
{
  private static String footprint =
     "$Revision$";

  private boolean found = false;
  private boolean passedOne = false;
  private BaseExceptions exceptions;

  public boolean hasTextAfterSeparator(SqlNode root, BaseExceptions e)
    throws SQLException
  {
    // Both flags are reset so an instance can be reused across calls.
    found = false;
    passedOne = false;

    IterativeTreeWalker walker = new IterativeTreeWalker();
    exceptions = e;
    walker.setExceptions(exceptions);
    walker.setVisitor(this);

    walker.walk(root);

    return found;
  }

  @Override
  public boolean visit(SqlNode currNode, int depth)
    throws SQLException
  {
    if(currNode.type == SqlNode.STATEMENT_SEPARATOR){
      passedOne = true;
    } else if(passedOne && currNode.type != SqlNode.UNUSED_1021 && currNode.type != SqlNode.WHITESPACE){
      // anything but whitespace or unknown text after the separator
      if(currNode.type != SqlNode.UNKNOWN){
        found = true;
        return false;
      }
    }

    return true;
  }
}
