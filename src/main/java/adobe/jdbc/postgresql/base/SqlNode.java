/*
 * A node of a SQL parse tree holding an integer type code, optional text and parent, first-child
 * and next-sibling links, so each child list is a singly linked chain reached through its parent.
 * Adding at the end walks that chain, and the walkers move through the tree by these links. The
 * editing methods set parent links for the nodes they attach, and replaceChild splices a run of
 * siblings out for a single node.
 */
package adobe.jdbc.postgresql.base;

import java.sql.SQLException;

public class SqlNode
{
  private final static String sccsid =
     "$Revision$";

  // Masks values for the ODBC escapes.
  final static int ESCAPE_BASE = 8192;
  /**
   * Escape codes sit above ESCAPE_BASE and statement-part codes in the 1001 to 1050 range, so the
   * two sets never collide.
   */
  final static int TIME_ESCAPE = ESCAPE_BASE + 1;
  final static int DATE_ESCAPE = ESCAPE_BASE + 2;
  final static int TIMESTAMP_ESCAPE = ESCAPE_BASE + 4;
  final static int FUNCTION_ESCAPE = ESCAPE_BASE + 8;
  final static int OUTER_JOIN_ESCAPE = ESCAPE_BASE + 16;
  final static int CALL_PROCEDURE_ESCAPE = ESCAPE_BASE + 17;
  final static int CALL_FUNCTION_ESCAPE = ESCAPE_BASE + 18;
  final static int ESCAPE_ESCAPE = ESCAPE_BASE + 20;
  final static int NATIVE_ESCAPE = ESCAPE_BASE + 21;
  final static int REFRESH_ESCAPE = ESCAPE_BASE + 22;

  // Types for various parts of a SQL statement.
  final static int ROOT = 1001;
  final static int STATEMENT_ROOT = 1002;
  final static int SELECT_STATEMENT = 1003;
  final static int UNUSED_1004 = 1004;
  final static int UNUSED_1005 = 1005;
  final static int UNKNOWN_STATEMENT = 1006;
  final static int PAREN_ROOT = 1007;
  final static int FROM_CLAUSE = 1008;
  final static int WHERE_CLAUSE = 1009;
  final static int GROUPBY_CLAUSE = 1010;
  final static int SETOP_ROOT = 1011;
  final static int ORDERBY_CLAUSE = 1012;
  final static int HAVING_CLAUSE = 1013;
  final static int LIST_PART = 1014;
  final static int STATEMENT_SEPARATOR = 1015;
  final static int UNKNOWN = 1016;
  final static int PARAMETER = 1018;
  final static int COMMA = 1019;
  final static int WHITESPACE = 1020;
  final static int UNUSED_1021 = 1021;
  final static int QUERY_EXP = 1022;
  final static int TABLE_REFERENCE = 1023;
  final static int ESCAPE_PARAMETER = 1024;
  final static int LEFT_OUTER_JOIN_OP = 1035;
  final static int RIGHT_OUTER_JOIN_OP = 1036;
  final static int FULL_OUTER_JOIN_OP = 1037;
  final static int SEARCH_CONDITION = 1038;
  final static int UNUSED_1039 = 1039;
  final static int UNUSED_1040 = 1040;
  final static int UNUSED_1041 = 1041;
  final static int SEARCH_EXPRESSION = 1042;
  final static int COMPARISON_PREDICATE = 1043;
  final static int BETWEEN_PREDICATE = 1044;
  final static int IN_PREDICATE = 1045;
  final static int LIKE_PREDICATE = 1046;
  final static int OPERAND = 1047;
  final static int UNUSED_1048 = 1048;

  final static int INNER_JOIN_OP = 1049;

  final static int WITH_CLAUSE = 1050;

  int type;
  String text;
  SqlNode parent;
  SqlNode nextSibling;
  SqlNode firstChild;

  SqlNode(int nodeType)
  {
    type = nodeType;
  }

  SqlNode(int nodeType, String nodeText)
  {
    type = nodeType;
    text = nodeText;
  }

  public void setParent(SqlNode node)
  {
    parent = node;
  }

  public SqlNode getParent()
  {
    return parent;
  }

  public void addChild(SqlNode node)
  {
    SqlNode currNode;

    if (node != null) {
      node.parent = this;

      if (firstChild == null) {
         firstChild = node;
      } else {
         currNode = firstChild;
         while (currNode.nextSibling != null) {
            currNode = currNode.nextSibling;
         }

         currNode.nextSibling = node;
      }

      // Also reparents the siblings already linked after node, so adding b while b's next sibling
      // is c attaches both b and c as children.
      while (node.nextSibling != null) {
        node = node.nextSibling;
        node.parent = this;
      }
    }
  }

  public void setNextSibling(SqlNode node)
  {
    nextSibling = node;
  }

  public void appendSibling(SqlNode node)
  {
    SqlNode currNode;

    if (node != null) {
      currNode = this;

      while(currNode.nextSibling != null) {
        currNode = currNode.nextSibling;
      }

      currNode.nextSibling = node;
      // Only node itself gets the new parent; nodes already linked after it keep theirs.
      node.parent = this.parent;
    }
  }

  public SqlNode getFirstChild()
  {
    return firstChild;
  }

  public SqlNode getNextSibling()
  {
    return nextSibling;
  }

  // returns the previous sibling, or the parent for a first child
  public SqlNode getPreviousSibling()
  {
    SqlNode results;
    SqlNode tempPtr;

    results = null;

    // Without a parent the result is null; otherwise the scan stops only on reaching this node, so
    // this must be in its parent's child list.
    if (parent != null) {
      tempPtr = parent.firstChild;

      while (tempPtr != this) {
        results = tempPtr;
        tempPtr = tempPtr.nextSibling;
      }

      if (results == null)
        results = parent;
    }

    return results;
  }

  public void removeChildren()
  {
    SqlNode currNode;
    SqlNode prevNode;

    if (firstChild != null) {
      prevNode = null;
      currNode = firstChild;
      // Each former child loses its parent but keeps its sibling link, so the detached chain stays
      // linked.
      firstChild = null;

      while (currNode != null) {
        prevNode = currNode;
        currNode = currNode.nextSibling;
        prevNode.parent = null;
      }
    }
  }

  public void setFirstChild(SqlNode node)
  {
    // Replaces the whole child list pointer; node must be non-null and only node itself is
    // reparented.
    firstChild = node;
    node.parent = this;
  }

  public void replaceChild(SqlNode oldNodeStart, SqlNode oldNodeEnd,
      SqlNode newNodeStart, BaseExceptions exceptions)
          throws SQLException
  {
    SqlNode parentNode;
    SqlNode curNode;
    SqlNode tempNode;

    // Replaces the siblings from oldNodeStart through the one that is or contains oldNodeEnd with
    // newNodeStart alone; children A B C D with B..C replaced by X become A X D.
    parentNode = oldNodeStart.getParent();

    if(parentNode.firstChild == oldNodeStart) {
      parentNode.firstChild = newNodeStart;
      newNodeStart.parent = parentNode;
    } else {
      tempNode = parentNode.firstChild;

      while(tempNode.nextSibling != oldNodeStart)
        tempNode = tempNode.nextSibling;

      tempNode.nextSibling = newNodeStart;
      newNodeStart.parent = tempNode.parent;
    }

    // The old chain is still linked from oldNodeStart, since only the predecessor's link changed,
    // so the scan can follow it; oldNodeEnd must lie at or under oldNodeStart or a later sibling.
    curNode = oldNodeStart;

    while(!reachesNode(curNode, oldNodeEnd, exceptions)) {
      curNode = curNode.nextSibling;
    }

    // Overwrites newNodeStart's own sibling link, so any chain already after it is cut off.
    newNodeStart.nextSibling = curNode.nextSibling;
  } 

  // returns true if fromNode reaches toNode
  private boolean reachesNode(SqlNode fromNode, SqlNode toNode,
             BaseExceptions exceptions)
                throws SQLException
  {
    // Identity comparison; otherwise the answer comes from NodeContainmentChecker.contains.
    if(fromNode == toNode)
      return true;

    else {
      NodeContainmentChecker walker = new NodeContainmentChecker();
      return walker.contains(fromNode, toNode, exceptions);
    }
  }
}
