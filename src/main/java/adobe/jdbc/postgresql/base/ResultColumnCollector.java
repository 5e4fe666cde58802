package adobe.jdbc.postgresql.base;

import adobe.jdbc.postgresql.util.ObjectVector;
import java.sql.SQLException;

/**
 * A tree walker that collects the nodes of type PARAMETER.
 */
final class ResultColumnCollector
    implements BaseSQLTreeTraversalVisitor
{
    private static String footprint = "$Revision$";
    
    /**
     * collected is not reset between calls, so reusing this object appends to the earlier result.
     */
    private ObjectVector collected;
    private BaseExceptions exceptions;

    /**
     * Returns the collected nodes, or null if there are none.
     */
    public ObjectVector collectColumnNodes(SqlNode node,
                                                 BaseExceptions exceptions)
        throws SQLException
    {
        IterativeTreeWalker walker = new IterativeTreeWalker();
        
        this.exceptions = exceptions;
        
        walker.setExceptions(exceptions);
        walker.setVisitor(this);
        walker.walk(node);
        
        // Null when nothing matched, never an empty vector.
        return collected;
    }

    @Override
    public boolean visitNode(SqlNode node, int level)
        throws SQLException
    {
        if (node.type == SqlNode.PARAMETER)
        {
            if(collected == null)
            {
                collected = new ObjectVector();
            }
            
            collected.add(node);
        }
        
        // Always returns true, so nodes under a type PARAMETER node are visited too.
        return true;
    }
}
