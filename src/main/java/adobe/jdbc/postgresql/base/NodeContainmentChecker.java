package adobe.jdbc.postgresql.base;

import java.sql.SQLException;

/**
 * Finds a node by identity, not by text.
 */
public class NodeContainmentChecker implements BaseSQLTreeTraversalVisitor
{
    private static String footprint = "$Revision$";
    
    private SqlNode targetNode;
    private boolean found;

    /**
     * Returns true if the given node is found in the tree under root.
     *
     * @param root    the root SQL tree node under which to search
     * @param me      the node to look for
     * @param exceptions  the factory object for exceptions
     */
    public boolean contains(SqlNode root, SqlNode me,
                                    BaseExceptions exceptions)
        throws SQLException
    {
        IterativeTreeWalker walker = new IterativeTreeWalker();
        
        targetNode = me;
        // Reset on each call so that one instance can be reused.
        found = false;
        
        walker.setExceptions(exceptions);
        walker.setVisitor(this);
        walker.walk(root);
        
        return found;
    }

    @Override
    public boolean visitNode(SqlNode node, int level)
        throws SQLException
    {
        boolean continueWalking = true;
        
        if(node == targetNode)
        {
            found = true;
            // Returns false to the walker once the node is found.
            continueWalking = false;
        }

        return continueWalking;
    }
}
