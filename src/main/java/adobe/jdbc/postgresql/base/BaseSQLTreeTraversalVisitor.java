package adobe.jdbc.postgresql.base;

import java.sql.SQLException;

/**
 * Visitor called by the SQL tree walkers for each node, with its depth. A visitor overrides one of
 * the two methods; each default delegates to the other. Returning false stops the walk.
 */
public interface BaseSQLTreeTraversalVisitor
{
  default boolean visit(SqlNode node, int depth)
    throws SQLException
  {
    return visitNode(node, depth);
  }

  default boolean visitNode(SqlNode node, int depth)
    throws SQLException
  {
    return visit(node, depth);
  }
}
