package adobe.jdbc.postgresql.base;

import java.sql.SQLException;

/**
 * Replaces the children of escape nodes with text from EscapeProcessor. For type OUTER_JOIN_ESCAPE nodes it
 * also replaces the sibling after the enclosing type FROM_CLAUSE node.
 */
final class WildcardRewriter implements BaseSQLTreeTraversalVisitor
{    
    private static String footprint = "$Revision$";
    
    private EscapeProcessor target;
    private BaseExceptions exceptions;
    private SqlNode firstNode = null;
    private SqlNode secondNode;

    /**
     * Performs the escape expansion for all escape nodes in the tree.
     *
     * @param root    the root SQL tree node under which to search for escape
     *     nodes
     * @param target  the object to use for expanding escapes
     * @param exceptions  the factory object for exceptions
     */
    public void expandEscapes(SqlNode root,
                                        EscapeProcessor target,
                                        BaseExceptions exceptions)
        throws SQLException
    {
        RecursiveTreeWalker walker = new RecursiveTreeWalker();
        
        this.target = target;
        this.exceptions = exceptions;
        
        walker.setExceptions(exceptions);
        walker.setVisitor(this);
        walker.walk(root);
    }
    
    /**
     * Always returns true, so the walk goes on after each replacement.
     */
    @Override
    public boolean visitNode(SqlNode node, int depth)
        throws SQLException
    {
        // Escape nodes have bit 0x2000 set in their type.
        if (node != null && (node.type & 0x2000) != 0)
        {
            // applyTexts reads firstNode and secondNode from fields, so one instance handles one
            // escape at a time.
            firstNode = node;
            
            String pat = findSecondaryText(this.firstNode);
            
            target.parseEscape(this.firstNode,
                                    pat);
            
            applyTexts(this.target.getPrimaryText(),
                       this.target.getSecondaryText());
        }
        
        return true;
    }

    private String findSecondaryText(SqlNode node)
        throws SQLException
    {
        // Only type OUTER_JOIN_ESCAPE nodes look for secondary text; every other node gets an empty string.
        if(node.type != SqlNode.OUTER_JOIN_ESCAPE)
            return "";
        
        SqlNode head = node;
        boolean found = true;
        String result = null;
        // Cleared here so that a failed search does not leave a node from an earlier escape.
        this.secondNode=null;
        
        // Search upwards for the enclosing node of type FROM_CLAUSE.
        while(head != null && found)
        {
            // Climbs until the root is passed (head becomes null) or a type FROM_CLAUSE node is reached.
            head = head.getParent();
            if (head != null)
            {
                if (head.type == SqlNode.FROM_CLAUSE)
                    found=false;
            }
        }

        // The secondary text is taken from the next sibling of that node.
        if (head != null)
        {
            head = head.getNextSibling();

            if(head != null && head.type == SqlNode.WHERE_CLAUSE)
            {
                // no adjustment for a WHERE clause
            }
        }
        
        if(head != null)
        {
            this.secondNode = head;
            // An empty rendering becomes null, so applyTexts skips the secondary replacement.
            result = (new SqlTextBuilder()).toSql(head, false, exceptions);
            if (result.length() == 0)
            {
                result = null;
            }
        }
       
        return result;
    }

    private void applyTexts(String primaryTrivial,
                            String secondaryTrivial)
        throws SQLException
    {
        QueryTokenizer qtok = null;

        // A null primary text leaves the tree unchanged.
        if(primaryTrivial!=null)
        {
            boolean hasWildcard = true;
            boolean hasQuestion = true;
            boolean looksLikeOldJdbc = true;
            
            if(primaryTrivial.indexOf('?')==-1)
            {
                hasQuestion = false;
            }
            
            if(primaryTrivial.indexOf('(') ==-1)
            {
                looksLikeOldJdbc = false;
            }
            
            if(secondaryTrivial==null ||
               secondaryTrivial.indexOf('?')==-1)
            {
                hasWildcard = false;
            }
           
            // A tokenizer is built only when one of the parse branches below can run; otherwise
            // plain type UNKNOWN nodes are built and qtok stays null.
            if(hasQuestion || hasWildcard || looksLikeOldJdbc)
            {
                // Texts with parameter markers or parentheses are parsed
                // into a tree.
                qtok = new QueryTokenizer(this.target, 1);
                qtok.initialize(null,
                                         this.exceptions);
            }
        
            String primFinal = " " + primaryTrivial + " ";
            SqlNode topNode;
            
            if(hasQuestion || looksLikeOldJdbc)
            {
                topNode=qtok.parse(primFinal, '"');
            }
            else
            {
                // Create trivial hierarchy based on the trivial text
                // as fast as possible.
                topNode = new SqlNode(SqlNode.UNKNOWN,
                                          primFinal);
            }
            // Remove everything from the first node and add the replacement.
            firstNode.removeChildren();
            firstNode.addChild(topNode);

            if(secondNode != null && secondaryTrivial!=null)
            {
                            
                String secFinal = " " + secondaryTrivial + " ";

                // The secondary text is parsed only when it contains '?'; otherwise it becomes a
                // single type UNKNOWN node.
                if(hasWildcard)
                {
                    topNode=qtok.parse(secFinal,'"');
                }
                else
                {
                    // Create trivial hierarchy based on the trivial text
                    // as fast as possible.
                    topNode = new SqlNode(SqlNode.UNKNOWN,
                                              secFinal);
                }
                // Remove everything from the second node and add the replacement.
                secondNode.removeChildren();
                secondNode.addChild(topNode);
            }
        }
    }
}
