package adobe.jdbc.postgresql.base;

import adobe.jdbc.postgresql.util.ObjectVector;

import java.sql.SQLException;

/**
 * Visitor that gathers every PARAMETER node during a walk, then builds for each one a list of SQL
 * strings that describe the value it stands for.
 */
final class ParamColumnCollector
  implements BaseSQLTreeTraversalVisitor
{
  private static String footprint =
     "$Revision$";

  private BaseExceptions exceptions;
  private ObjectVector parameterNodes = new ObjectVector();

  ParamColumnCollector()
  {
  }

  // Find each parameter's column name, or the next best thing.  Column
  // name might not be available or unambiguous, so we take a guess.
  // If we can't generate any sort of guess, null is returned.
  ObjectVector collectParamColumns(SqlNode root, BaseExceptions e)
  {
    // The result holds one list per parameter, in the same order as parameterNodes. Each list may
    // be empty. The whole result is null if any parameter has no SEARCH_EXPRESSION ancestor, if the
    // COMPARISON_PREDICATE case cannot build its text, or if the walk throws.
    SqlNode nodePtr;
    ObjectVector columnSpecs, rVal = null;
    boolean foundOne = true;

    try {
      exceptions = e;

      RecursiveTreeWalker walker = new RecursiveTreeWalker();
      walker.setExceptions(exceptions);
      walker.setVisitor(this);

      // The recursive walker visits children before their parent, so leaf parameters are collected
      // in left-to-right text order.
      walker.walk(root);

      rVal = new ObjectVector();

      int len = parameterNodes.size();
      // Once foundOne is false, each continue falls through to this test and ends the loop.
      for(int i = 0; i < len && foundOne; i++){
        columnSpecs = new ObjectVector();
        // The list is added before it is filled, so indexes stay aligned with parameterNodes even
        // when a case adds nothing.
        rVal.add(columnSpecs);

        // find clause that is parameter is in.
        SqlNode paramNode = (SqlNode) parameterNodes.get(i);
        nodePtr = paramNode;
        int nt = SqlNode.UNKNOWN;
        // Climbs to the nearest SEARCH_EXPRESSION ancestor. A parameter without one fails the whole
        // collection.
        do {
          nodePtr = nodePtr.getParent();
          if(nodePtr != null){
            nt = nodePtr.type;
          }
        } while(nodePtr != null && nt != SqlNode.SEARCH_EXPRESSION);
        if(nodePtr == null){
          foundOne = false;
          continue;
        }

        // nodePtr is our search expressions.  Determine what kind of
        // search expresson we've got.
        SqlNode searchExp = nodePtr.getFirstChild();

        switch(searchExp.type){
        case SqlNode.COMPARISON_PREDICATE:
          // simple comparison
          SqlNode compParamPtr;
          SqlNode compColPtr;

          // back up to the enclosing operand node
          compColPtr = paramNode;
          // An OPERAND ancestor must exist. Reaching the root first makes getParent return
          // null, and the NullPointerException is not caught below.
          do {
            compColPtr = compColPtr.getParent();
          } while(compColPtr.type != SqlNode.OPERAND);

          // An operand with no next sibling is the last one, so the other side is the parent's
          // first child.
          if(compColPtr.getNextSibling() == null){
            compColPtr = compColPtr.getParent().getFirstChild();
          } else {
            // operand two siblings further on
            compColPtr = compColPtr.getNextSibling().getNextSibling();
          }

          String columnSpec = nodeToSql(compColPtr);
          // Unlike the other cases, failing to build text here makes the whole result null.
          if(columnSpec == null){
            foundOne = false;
            continue;
          }
          columnSpecs.add(columnSpec);

          break;

        case SqlNode.BETWEEN_PREDICATE:
          // between

          // back up to the enclosing operand node
          compColPtr = paramNode;
          do {
            compColPtr = compColPtr.getParent();
          } while(compColPtr.type != SqlNode.OPERAND);

          boolean doCol = false;
          boolean doLeft = false;
          boolean doRight = false;

          // Last operand: use the first child and the left bound. First operand: use both bounds.
          // Any other operand: use the first child and the right bound.
          if(compColPtr.getNextSibling() == null){
            doCol = true;
            doLeft = true;
          } else if(compColPtr == compColPtr.parent.firstChild){
            doLeft = true;
            doRight = true;
          } else {
            doCol = true;
            doRight = true;
          }

          SqlNode betweenNodePtr = compColPtr.parent;

          if(doCol){
            columnSpec = nodeToSql(betweenNodePtr.firstChild);

            if(columnSpec != null){
              columnSpecs.add(columnSpec);
            }
          }

          if(doLeft){
            // The left bound is two siblings after the first child, or one further when that node
            // is not an OPERAND.
            compParamPtr = betweenNodePtr.firstChild.nextSibling.nextSibling;
            if(compParamPtr.type != SqlNode.OPERAND){
              compParamPtr = compParamPtr.nextSibling;
            }

            columnSpec = null;
            if(compParamPtr.type == SqlNode.OPERAND){
              columnSpec = nodeToSql(compParamPtr);
            }

            if(columnSpec != null){
              columnSpecs.add(columnSpec);
            }
          }

          if(doRight){
            columnSpec = null;

            compParamPtr = betweenNodePtr.firstChild.nextSibling.nextSibling.nextSibling;
            // Moves to the "and" token, allowing one extra node before it. The operand after "and"
            // is the right bound.
            if(compParamPtr.text == null || !compParamPtr.text.equalsIgnoreCase("and")){
              compParamPtr = compParamPtr.nextSibling;
            }

            compParamPtr = compParamPtr.nextSibling;
            if(compParamPtr.type == SqlNode.OPERAND){
              columnSpec = nodeToSql(compParamPtr);
            }

            if(columnSpec != null){
              columnSpecs.add(columnSpec);
            }
          }

          break;

        case SqlNode.IN_PREDICATE:
          // IN

          boolean doInCol = false;
          boolean doInList = false;

          String stringValue;

          // back up to the enclosing operand node
          compColPtr = paramNode;

          do {
            compColPtr = compColPtr.getParent();
          } while(compColPtr.type != SqlNode.OPERAND);

          // The node after the operand must carry text, because text is read without a null check.
          // If that text is "in" or "not", the operand is the tested expression, so only the list
          // is searched.
          if(compColPtr.nextSibling != null && (
             compColPtr.nextSibling.text.equalsIgnoreCase("in") || compColPtr.nextSibling.text.equalsIgnoreCase("not"))){
            doInList = true;
          } else {
            doInCol = true;
            doInList = true;
          }

          stringValue = "";

          if(doInCol){
            stringValue = nodeToSql(searchExp.firstChild);

            // Text still containing '?' holds a parameter marker and cannot describe a column, so
            // the list is tried instead.
            if(stringValue != null && stringValue.indexOf('?') == -1){
              columnSpecs.add(stringValue);
            } else {
              doInList = true;
            }
          }

          if(doInList){
            compColPtr = searchExp.firstChild;
            SqlNode inListPtr;
            if(compColPtr.nextSibling.text.equalsIgnoreCase("not")){
              inListPtr = compColPtr.nextSibling.nextSibling.nextSibling;
            } else {
              inListPtr = compColPtr.nextSibling.nextSibling;
            }

            // get first item of the list
            inListPtr = inListPtr.firstChild.nextSibling;
            // Commas are skipped and the last child is never examined. The search stops at the
            // first item whose text has no '?'.
            while(doInList && inListPtr.nextSibling != null){
              if(inListPtr.type == SqlNode.COMMA){
                inListPtr = inListPtr.nextSibling;
                continue;
              }
              stringValue = nodeToSql(inListPtr);
              if(stringValue != null && stringValue.indexOf('?') == -1){
                doInList = false;
                columnSpecs.add(stringValue);
              }
              inListPtr = inListPtr.nextSibling;
            }
          }

          break;

        // Every parameter in this case gets the literal "charish" first. The other side's text
        // follows if it can be built.
        case SqlNode.LIKE_PREDICATE:
          // like
          columnSpecs.add("charish");

          // back up to the enclosing operand node
          compColPtr = paramNode;
          do {
            compColPtr = compColPtr.getParent();
          } while(compColPtr.type != SqlNode.OPERAND);

          SqlNode likeColPtr = null;

          // If the operand is followed by "like" or "not", the parameter is on the left, so the
          // pattern operand after the operator is used.
          if(compColPtr.nextSibling != null && (
             compColPtr.nextSibling.text.equalsIgnoreCase("like") || compColPtr.nextSibling.text.equalsIgnoreCase("not"))){

            // like after an operand
            if(compColPtr.nextSibling.text.equalsIgnoreCase("not")){
              likeColPtr = compColPtr.nextSibling.nextSibling.nextSibling;
            } else {
              likeColPtr = compColPtr.nextSibling.nextSibling;
            }
          } else {
            // like after the operator
            likeColPtr = compColPtr.parent.firstChild;
          }

          // if this fails, columnSpec will be null
          columnSpec = nodeToSql(likeColPtr);

          if(columnSpec != null){
            columnSpecs.add(columnSpec);
          }

          break;

        default:
          break;
        }

      }
    } catch(SQLException se){
      // Only the walk can throw here. nodeToSql turns its own failures into null.
      foundOne = false;
    }

    if(!foundOne){
      return null;
    }

    return rVal;
  }

  /**
   * Builds "select <clause text> " followed by the text of the enclosing SELECT_STATEMENT's source
   * part. For example, "a.x" gives "select a.x " plus that part. Returns null when there is no
   * SELECT_STATEMENT ancestor or when building fails.
   */
  private String nodeToSql(SqlNode clausePtr)
  {
    try {
      // Does the part start out with a parentheses?
      SqlNode parenPtr = clausePtr.getFirstChild();
      // clausePtr must have at least one child. A leaf makes parenPtr null, and the
      // NullPointerException is not caught.
      if(parenPtr.type == SqlNode.PAREN_ROOT){
        // Inner query expression?
        parenPtr = parenPtr.getFirstChild();
        if(parenPtr.getFirstChild() != null &&
           (parenPtr.getFirstChild().type == SqlNode.QUERY_EXP)){
          // It's a subquery: use it with an empty result.
          return new SqlTextBuilder().toEmptyResultSql(parenPtr.getFirstChild(),
                                                       exceptions);
        }
      }

      StringBuilder rVal = new StringBuilder("select ");
      SqlTextBuilder tmpBuilder = new SqlTextBuilder();

      rVal.append(tmpBuilder.toSql(clausePtr, false, exceptions));
      rVal.append(' ');

      do {
        clausePtr = clausePtr.getParent();
      } while(clausePtr != null && clausePtr.type != SqlNode.SELECT_STATEMENT);

      if(clausePtr == null){
        return null;
      }

      // Assumes the statement's first child has at least three children. The third one is
      // appended.
      parenPtr = clausePtr.getFirstChild().getFirstChild();
      parenPtr = parenPtr.getNextSibling().getNextSibling();

      rVal.append(tmpBuilder.toSql(parenPtr, false, exceptions));

      return rVal.toString();

    } catch(SQLException sqle){
      return null;
    }
  }

  @Override
  public boolean visit(SqlNode currNode, int depth)
    throws SQLException
  {
    if(currNode != null && currNode.type == SqlNode.PARAMETER){
      parameterNodes.add(currNode);
    }

    return true;
  }
}
