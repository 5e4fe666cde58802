/*
 * Keeps the argument nodes met during a SQL tree walk as one flat list of (Integer index, SqlNode)
 * pairs, which subclasses fill from their visitNode overrides. The lookups scan the pairs for one
 * index and return that argument's texts or nodes in recorded order, or null when it has none.
 * replaceArgument uses those pairs to find an argument's first non-blank node and its final node,
 * and has their parent swap that span for a tree parsed from new text.
 */
package adobe.jdbc.postgresql.base;

import adobe.jdbc.postgresql.util.ObjectVector;
import java.sql.SQLException;

/**
 * Base visitor that records argument nodes as pairs of
 * (argument index, node).
 */
class ArgumentCollector
    implements BaseSQLTreeTraversalVisitor
{
    private static String footprint = "$Revision$";

    /**
     * Even positions hold the Integer index and the next odd position its SqlNode; code that
     * appends must add both, index first, or every later pair is misread.
     */
    protected ObjectVector arguments;
 
    ArgumentCollector()
    {
        super();
        arguments = new ObjectVector();
    }
    
    /**
     * For example, with pairs (0,a) (0,b) (1,c), argNum 0 gives the texts of a and b, and argNum 2
     * gives null rather than an empty vector.
     */
    ObjectVector getArgumentTexts(int argNum)    
        throws SQLException
    {
        ObjectVector results=null;
        int listSize = arguments.size();
        
        results = new ObjectVector();
        for (int i = 0; i < listSize; i++)
        {
            Integer argumentCount = (Integer)arguments.get(i);
            // Moves to the node of the pair, so together with the loop step i advances two
            // positions per pair.
            i++;
            SqlNode node = (SqlNode)arguments.get(i);

            if(argumentCount.intValue()==argNum)
            {
                results.addElement(node.text);
            }
        }

        if(results.size() == 0)
        {
            results = null;
        }
        
        return results;
    }
    
    ObjectVector getArgumentNodes(int argNum)    
        throws SQLException
    {
        ObjectVector results=null;
        int listSize = arguments.size();
        
        results = new ObjectVector();
        for (int i = 0; i < listSize; i++)
        {
            Integer argumentCount = (Integer)arguments.get(i);
            i++;
            SqlNode node = (SqlNode)arguments.get(i);

            if(argumentCount.intValue()==argNum)
            {
                results.addElement(node);
            }
        }

        if(results.size() == 0)
        {
            results = null;
        }
        
        return results;
    }

    
    void replaceArgument(int argNum,
                                               String expr,
                                               BaseExceptions exceptions)    
        throws SQLException
    {
        SqlNode first=null;
        SqlNode last=null;
        int listSize = arguments.size();
        ObjectVector results=null;
        
        for (int i = 0; i < listSize; i++)
        {
            Integer argumentCount = (Integer)arguments.get(i);
            i++;
            SqlNode node = (SqlNode)arguments.get(i);

            if(argumentCount.intValue()==argNum)
            {
                // last ends as the argument's first non-blank node (or its first node when all
                // are blank) and first as its final node.
                // They are passed to replaceChild in that order.
                if(last==null && node.text.trim().length()!=0)
                {
                    last = node;
                }
                
                first = node;
            }
        }

        // Nothing is parsed or replaced when no pair carries argNum.
        if(first!=null)
        {
            QueryTokenizer qtok = new QueryTokenizer();
            SqlNode item;
            
            qtok.initialize(null,
                                         exceptions);
            item = qtok.parse(expr, '"');
        
            // When every node of the argument is blank, last falls back to its first node.
            if(last==null)
            {
                last = (SqlNode)getArgumentNodes(argNum).get(0);
            }

            last.getParent().replaceChild(last,
                                              first,
                                              item,
                                              exceptions);
        }        
    }
    
    /**
     * Records nothing and lets the walk go on below every node; subclasses override it to fill
     * arguments.
     */
    @Override
    public boolean visitNode(SqlNode node, int depth)
        throws SQLException
    {
        return true;
    }
}
