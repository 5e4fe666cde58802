/*
 * Walks a SQL tree and, from a type LIST_PART node on, splits the following nodes into arguments
 * at commas outside nested parentheses. Each node that is not such a comma goes into the inherited
 * pair list with its zero-based argument index. countArguments returns how many arguments were
 * seen. replaceArgumentList instead sets a new type UNKNOWN node, holding the given text padded
 * with spaces, as the list node's first child and does not descend below it. Both entry points
 * reset the counters before walking.
 */
package adobe.jdbc.postgresql.base;

import java.sql.SQLException;

/**
 * Splits the contents of a type LIST_PART node into comma-separated arguments and records them with
 * zero-based indexes.
 */
public class ArgumentSplitter
    extends ArgumentCollector
{    
    private static String footprint = "$Revision$";
    
    private int parenDepth;
    private int argumentCount;
    /**
     * Depth of the type LIST_PART node; a later node at that same depth gets false from visitNode.
     */
    private int commaIndex;
    private String replacement;
        
    public void replaceArgumentList(SqlNode node,
                                          String stringToUse,
                                          BaseExceptions exceptions)
        throws SQLException
    {

        replacement = stringToUse;
        
        IterativeTreeWalker walker = new IterativeTreeWalker();

        // Until a type LIST_PART node resets these, nodes with text are recorded under index -1
        // and no comma is counted.
        parenDepth = -1;
        argumentCount = 0;
        commaIndex = -1;
        
        
        walker.setExceptions(exceptions);
        walker.setVisitor(this);
        walker.walk(node);
    }

    public int countArguments(SqlNode node,
                                           BaseExceptions exceptions)
        throws SQLException
    {
        IterativeTreeWalker walker = new IterativeTreeWalker();
        
        parenDepth = -1;
        argumentCount = 0;
        commaIndex = -1;
        
        walker.setExceptions(exceptions);
        walker.setVisitor(this);
        walker.walk(node);
        
        // Zero when no type LIST_PART node is reached. arguments is not cleared between calls.
        return argumentCount;    
    }
    
    @Override
    public boolean visitNode(SqlNode node, int depth)
        throws SQLException
    {
        boolean nextNode = true;
        char c;
        
        if(node.type == SqlNode.LIST_PART)
        {
            parenDepth = 0;
            argumentCount = 1;
            commaIndex=depth;

            if(replacement!=null)
            {
                SqlNode newNode = new SqlNode(SqlNode.UNKNOWN,
                                                  " " + replacement + " ");

                node.setFirstChild(newNode);
                
                nextNode = false;
            }
        }
        else if(commaIndex==depth)
        {
            nextNode=false;
        }
        else if (node.text != null &&
                 argumentCount!=-1)
        {
            c = node.text.charAt(0);
                        
            if(c == '(')
            {
                parenDepth++;
            }
            else if(c == ')')
            {
                parenDepth--;
            }
            
            // For example, a , f ( b , c ) gives a index 0, the top-level comma raises the count
            // to 2, and f, both parentheses, b, the inner comma and c are all recorded under index
            // 1.
            if(node.text.charAt(0) == ',' && parenDepth==0)
            {
                argumentCount++;
            }
            else
            {
                arguments.addElement(new Integer(argumentCount - 1));
                arguments.addElement(node);
            }
        }

        return nextNode;
    }
}
