/*
 * Base for both tree walkers, holding the shared depth counter, the visitor and the exception
 * source. Subclasses call visitNode for each node and stop when it returns false. With a visitor
 * set, that answer comes from the visitor; without one, each node is printed to standard output as
 * an indented type label and its text, and the walk always continues.
 */
package adobe.jdbc.postgresql.base;

import java.sql.SQLException;

public class SqlTreeWalker
{
  private static String footprint =
     "$Revision$";

  /**
   * Starts at -1 so RecursiveTreeWalker's increment on entry visits root's children at depth 0;
   * IterativeTreeWalker sets it to 0 itself.
   */
  int depth;
  private BaseSQLTreeTraversalVisitor visitor;
  BaseExceptions exceptions;

  public SqlTreeWalker()
  {
    depth = -1;
  }

  public void setVisitor(BaseSQLTreeTraversalVisitor inVisitor)
  {
    visitor = inVisitor;
  }

  public void setExceptions(BaseExceptions inExceptions)
  {
    // Only stored in this class; visitNode never reads it.
    exceptions = inExceptions;
  }

  public boolean visitNode(SqlNode node, int depth)
    throws SQLException
  {
    boolean fRtn = true;

    // The parameter depth hides the field; callers pass the field's current value.
    if (visitor != null) {
      fRtn = visitor.visit(node, depth);
    } else {
      // Five spaces of indent per depth level, so a node at depth 2 starts after ten spaces.
      for (int i = 0; i < depth; i++) {
        System.out.print("     ");
      }
      
      // Type codes without a case, such as OPERAND, SEARCH_EXPRESSION and the predicate types,
      // print the default label.
      switch (node.type)
      {
        // Each label is the constant name with a NODE_ prefix and ends in " - " so the text
        // follows on the same line.
        case SqlNode.ROOT :
          System.out.print("NODE_ROOT - ");
          break;

        case SqlNode.STATEMENT_ROOT :
          System.out.print("NODE_STATEMENT_ROOT - ");
          break;

        case SqlNode.SELECT_STATEMENT :
          System.out
          .print("NODE_SELECT_STATEMENT - ");
          break;

        case SqlNode.UNKNOWN_STATEMENT :
          System.out
          .print("NODE_UNKNOWN_STATEMENT - ");
          break;

        case SqlNode.STATEMENT_SEPARATOR :
          System.out
          .print("NODE_STATEMENT_SEPARATOR - ");
          break;

        case SqlNode.UNKNOWN :
          System.out.print("NODE_UNKNOWN - ");
          break;

          // Parameter escape sequence
        case SqlNode.ESCAPE_PARAMETER :
          System.out
          .print("NODE_ESCAPE_PARAMETER - ");
          break;

          // Parameter
        case SqlNode.PARAMETER :
          System.out.print("NODE_PARAMETER - ");
          break;

          // Comma
        case SqlNode.COMMA :
          System.out.print("NODE_COMMA - ");
          break;

          // White space
        case SqlNode.WHITESPACE :
          System.out.print("NODE_WHITESPACE - ");
          break;

        case SqlNode.PAREN_ROOT :
          System.out.print("NODE_PAREN_ROOT - ");
          break;

        case SqlNode.FROM_CLAUSE :
          System.out.print("NODE_FROM_CLAUSE - ");
          break;

        case SqlNode.WHERE_CLAUSE :
          System.out.print("NODE_WHERE_CLAUSE - ");
          break;

        case SqlNode.GROUPBY_CLAUSE :
          System.out
          .print("NODE_GROUPBY_CLAUSE - ");
          break;

        case SqlNode.HAVING_CLAUSE :
          System.out
          .print("NODE_HAVING_CLAUSE - ");
          break;

        case SqlNode.SETOP_ROOT :
          System.out.print("NODE_SETOP_ROOT - ");
          break;

        case SqlNode.ORDERBY_CLAUSE :
          System.out
          .print("NODE_ORDERBY_CLAUSE - ");
          break;

        case SqlNode.LIST_PART :
          System.out
          .print("NODE_LIST_PART - ");
          break;

        case SqlNode.QUERY_EXP :
          System.out
          .print("NODE_QUERY_EXP - ");
          break;

        case SqlNode.TABLE_REFERENCE :
          System.out
          .print("NODE_TABLE_REFERENCE - ");
          break;

        // Escape types are matched by their exact codes built from ESCAPE_BASE.
        case SqlNode.TIMESTAMP_ESCAPE :
          System.out
          .print("NODE_TIMESTAMP_ESCAPE - ");
          break;

        case SqlNode.TIME_ESCAPE :
          System.out.print("NODE_TIME_ESCAPE - ");
          break;

        case SqlNode.DATE_ESCAPE :
          System.out.print("NODE_DATE_ESCAPE - ");
          break;

        case SqlNode.FUNCTION_ESCAPE :
          System.out
          .print("NODE_FUNCTION_ESCAPE - ");
          break;

        case SqlNode.OUTER_JOIN_ESCAPE :
          System.out
          .print("NODE_OUTER_JOIN_ESCAPE - ");
          break;

        case SqlNode.CALL_PROCEDURE_ESCAPE :
          System.out
          .print("NODE_CALL_PROCEDURE_ESCAPE - ");
          break;

        case SqlNode.CALL_FUNCTION_ESCAPE :
          System.out
          .print("NODE_CALL_FUNCTION_ESCAPE - ");
          break;

        case SqlNode.ESCAPE_ESCAPE :
          System.out
          .print("NODE_ESCAPE_ESCAPE - ");
          break;
          
        case SqlNode.INNER_JOIN_OP :
          System.out
          .print("NODE_INNER_JOIN_OP - ");
          break;

        case SqlNode.WITH_CLAUSE :
          System.out
          .print("NODE_WITH_CLAUSE - ");
          break;          

        case SqlNode.LEFT_OUTER_JOIN_OP :
          System.out
          .print("NODE_LEFT_OUTER_JOIN_OP - ");
          break;

        case SqlNode.RIGHT_OUTER_JOIN_OP :
          System.out
          .print("NODE_RIGHT_OUTER_JOIN_OP - ");
          break;

        case SqlNode.FULL_OUTER_JOIN_OP :
          System.out
          .print("NODE_FULL_OUTER_JOIN_OP - ");
          break;

        case SqlNode.NATIVE_ESCAPE :
          System.out
          .print("NODE_NATIVE_ESCAPE - ");
          break;

        case SqlNode.REFRESH_ESCAPE :
          System.out
          .print("NODE_REFRESH_ESCAPE - ");
          break;

        case SqlNode.SEARCH_CONDITION :
          System.out
          .print("NODE_SEARCH_CONDITION - ");
          break;

        // No break is needed on the last label; control falls to the text printing below.
        default :
          System.out.print("*** Uknown Node *** - ");
      }

      // Each line ends with the node text, or NULL when it has none.
      if (node.text != null) {
        System.out.println(node.text);
      } else {
        System.out.println("NULL");
      }
    }

    // Without a visitor this is always true, so a debug print covers the whole tree.
    return fRtn;
  }
}
