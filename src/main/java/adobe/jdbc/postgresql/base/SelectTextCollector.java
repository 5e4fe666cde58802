package adobe.jdbc.postgresql.base;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits the statement text into pieces at type STATEMENT_SEPARATOR nodes and counts the type PARAMETER nodes in each
 * piece.
 */
public class SelectTextCollector 
    implements BaseSQLTreeTraversalVisitor 
{
    /**
     * -1 means the walk is not inside a replaced type WHERE_CLAUSE subtree.
     */
    int whereDepth = -1;
    private List<String> texts;
    private List<Integer> parameterIndexes;
    private boolean keepCreate;
    private int parameterCount;
    private boolean whereZeroMode;
    private StringBuilder currentText;
    
    
    /*
     * Collects the statement text with the subtree of a node of type WHERE_CLAUSE
     * replaced by " where 0 = 1 ".
     */
    public List<String> collectTexts(SqlNode node,
            BaseExceptions exceptions)
            throws SQLException
    {
        // whereZeroMode is never cleared, so later calls on this object also use the where-clause
        // path.
        whereZeroMode = true;
        return collectTextsWithFlag(node, false, exceptions);
    }

    /*
     * Get a list of texts and a list of integers indicating the number
     * of parameters between each of the queries.
     */
    public List<String> collectTextsWithFlag(SqlNode node,
            boolean keepCreateFlag,
            BaseExceptions exceptions)
            throws SQLException
    {
        IterativeTreeWalker walker = new IterativeTreeWalker();

        keepCreate = keepCreateFlag;
        parameterCount = 0;
        parameterIndexes = new ArrayList<Integer>();
        texts = new ArrayList<String>();
        currentText = new StringBuilder();
        
        walker.setExceptions(exceptions);
        walker.setVisitor(this);
        walker.walk(node);
        if (currentText.toString().trim().length() > 0)
        {
            texts.add(currentText.toString());
        }
        int size = texts.size();
        // Adds the count for the final piece, but only when it is nonzero.
        if (parameterCount != 0)
        {            
            parameterIndexes.add(parameterCount);
        }
        // Adds a zero so there is one count per text. For example, texts ["a ?", "b"] give counts
        // [1, 0].
        if (parameterIndexes.size() == size - 1)
        {
            parameterIndexes.add(0);
        }
        return texts;
    }

    
    /*
     * Returns the parameter counts, walking the tree first if that has
     * not been done yet.
     */
    public List<Integer> getParameterIndexes(SqlNode node,
            BaseExceptions exceptions)
            throws SQLException
    {
        // Returns the counts from the last walk; node is used only when no walk has run yet.
        if (parameterIndexes != null)
        {
            return parameterIndexes;            
        }
        else
        {
            collectTextsWithFlag(node, false, exceptions);
            return parameterIndexes;
        }
    }
    
    @Override
    public boolean visitNode(SqlNode node, int depth)
        throws SQLException
    {
        boolean nextNode = true;
        
        if (whereZeroMode)
        {
            appendWhereClause (node, depth);
        }
        else if (node.type == SqlNode.STATEMENT_SEPARATOR && currentText.toString().trim().length() > 0)
        {
            // A type STATEMENT_SEPARATOR node splits only after non-blank text, so a leading one creates no empty
            // piece. Its own text is not appended.
            texts.add(currentText.toString());
            currentText.setLength(0);
            parameterIndexes.add(parameterCount);
            parameterCount =0;
        }
        else if (node.type == SqlNode.PARAMETER)
        {
            parameterCount ++;
            currentText.append(node.text);
        }
        else if (node.text != null && currentText != null && ! isEmptySemicolon(node))
        {                    
            currentText.append(node.text);
        }
        // With keepCreate, the walker gets false for every text node except type WHITESPACE nodes,
        // "create" and "(".
        if (keepCreate)
        {
            if (node.text != null && node.type != SqlNode.WHITESPACE &&
                    !node.text.equalsIgnoreCase("create") && 
                    !node.text.equalsIgnoreCase("("))
            {
                nextNode = false;
            }
        }
        return  nextNode;
    }

    private boolean isEmptySemicolon(SqlNode node)
    {
        // Drops a type UNKNOWN ';' only at the start of a piece.
        return currentText.length() == 0 && node.type == SqlNode.UNKNOWN &&
            node.text.equals(";");
    }

    private void appendWhereClause(SqlNode node, int depth)
    {
        // Only the first type WHERE_CLAUSE node starts a replacement. Its subtree's text is dropped until
        // a node at the same or a lower depth appears.
        if (node.type == SqlNode.WHERE_CLAUSE && whereDepth == -1)
        {
            if (currentText != null)
            {
                currentText.append(" where 0 = 1 ");
            }
            whereDepth = depth;
        }
        else
        {
            // For example, with a WHERE_CLAUSE node at depth 2, nodes at depth 3 are dropped, and the next
            // node at depth 2 ends the replacement and is appended.
            if (whereDepth >= depth)
            {
                whereDepth = -1;
            }
            
            if (whereDepth == -1)
            {
                if (node.text != null)
                {
                    currentText.append(node.text);
                }
            }
        } 
    }
}
