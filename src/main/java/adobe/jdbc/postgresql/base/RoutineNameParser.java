package adobe.jdbc.postgresql.base;

import adobe.jdbc.postgresql.util.ObjectVector;

/**
 * Splits a routine name into its parts.
 */
public final class RoutineNameParser
{    
    private static String footprint = "$Revision$";
    
    ObjectVector tokens;
    boolean hasDefaultSchemaMarker = false;

    /**
     * The parser keeps this vector itself rather than a copy, so stripAndValidate also removes
     * tokens from the caller's vector.
     */
    RoutineNameParser(ObjectVector parts)
    {
        tokens = parts;
    }
    
    /**
     * Concatenates the tokens with nothing between them. The builder capacity is the token count,
     * which only sets its initial size.
     */
    String joinTokens()
    {
        int n = tokens.size();
        StringBuilder sb = new StringBuilder(n);
        
        for(int i = 0; i < n; i++)
        {
            sb.append((String)tokens.get(i));
        }
        
        return sb.toString();
    }
    
    /**
     * Check whether the tokens could form a routine name. Returns false
     * if the first token does not start an identifier or a quoted name,
     * or if any token starts an argument list, a wildcard or an operator.
     */

    public boolean isIdentifierPath()
    {
        // An empty token list passes this check and returns true.
        for(int i = 0; i < tokens.size(); i++)
        {
            String token = (String)tokens.get(i);
            
            // Every token must be non-empty; an empty string throws
            // StringIndexOutOfBoundsException here.
            char firstChar = token.charAt(0);
            
            // Separators are skipped.
            if (CharClassifier.isSeparator(firstChar))
            {
                // nop
            }
            else
            {
                // The first token must start an identifier or a quoted name.
                if (i == 0 &&
                    !CharClassifier.isIdentifierStart(firstChar) &&
                    firstChar != '"')
                {
                    return false;
                }
                
                // Make sure the character doesn't look like the start of the
                // arguments or an operator.
                if(firstChar == '(' ||
                   firstChar == '*' ||
                   firstChar == '+' ||
                   firstChar == '-')
                {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Returns true if function contains a wildcard(*), but does not
     * contain any parts of an actual function name.
     */
    public boolean hasWildcardOnly()
    {
        boolean hasWildcard = false;
        
        // An empty list gives false. A '(' ends the scan with false even after a wildcard was
        // seen.
        for(int i = 0; i < tokens.size(); i++)
        {
            String token = (String)tokens.get(i);
            if (token.charAt(0) == '*')
            {
                hasWildcard = true;
            }
            else if (token.charAt(0) == '(')
            {
                return false;
            }
            else if (!CharClassifier.isSeparator(token.charAt(0)))
            {
                // some other name part
                return false;
            }
        }
        
        return hasWildcard;
    }
    
    /**
     * Returns true if function contains a wildcard(*) as well as some
     * name part, and no argument list.
     */
    public boolean hasWildcardAndName()
    {
        boolean hasWildcard = false;
        boolean hasName = false;
        
        for(int i = 0; i < tokens.size(); i++)
        {
            String token = (String)tokens.get(i);
            
            if (token.charAt(0) == '*')
            {
                hasWildcard = true;
            }
            else if (token.charAt(0) == '(')
            {
                return false;
            }
            else if (!CharClassifier.isSeparator(token.charAt(0)))
            {
                hasName = true;
            }
        }
        
        // Both flags must be set. An argument list anywhere in the tokens gives false, whatever
        // its position.
        return hasWildcard && hasName;
    }

    public ObjectVector getTokens()
    {
        return tokens;
    }
    
    /**
     * Strips out the separators and confirms that the tokens appear to be
     * a routine name. A separator just before the last token, or an "AS"
     * three tokens from the end, sets the default schema marker.
     *
     * @param leadingSeparatorMode when 1 or more, a leading separator is
     *     dropped
     * @param separatorChars characters that, besides identifier
     *     characters, may start the first token
     * @return false if the tokens cannot be a routine name
     */
    public boolean stripAndValidate(
            int leadingSeparatorMode,  /* yes=1, no=0 */
            char[] separatorChars)
    {                        
        // The vector must hold at least one token, and at least one besides a dropped leading
        // separator, because the last token is read next.
        String token = (String)tokens.get(0);
        
        // Drop leading separator if it exists.
        if (leadingSeparatorMode >= 1)
        {
            // If mode for leading separator is set, then ignore the leading separator.
            if (CharClassifier.isSeparator(token.charAt(0)))
            {
                tokens.remove(0);
            }
        }
        
        // Remove last part of the name if it's a separator.
        String lastToken = (String)tokens.get(tokens.size() - 1);
        // Only one trailing separator is removed here; the loop removes the others.
        if (CharClassifier.isSeparator(lastToken.charAt(0)))
        {
            tokens.remove(tokens.size() - 1);
        }
        
        for(int i = 0; i < tokens.size(); i++)
        {
            token = (String)tokens.get(i);
            
            // The first token must start an identifier or be one of the
            // given characters.
            if (i == 0 && !CharClassifier.isIdentifierStart(token.charAt(0)))
            {
                boolean isSep = false;
                
                for(int j = 0; j < separatorChars.length; j++)
                {
                    if (token.charAt(0) == separatorChars[j])
                    {
                        isSep = true;
                        break;
                    }
                }
                
                if (!isSep)
                {
                    return false;
                }
            }
            
            // Separators are removed from the token list.
            if (CharClassifier.isSeparator(token.charAt(0)))
            {
                // This is checked before the removal, so size - 2 means the separator sits just
                // before the last token. For example, in [s, ., n] the separator is at index 1 of
                // 3.
                if (i == tokens.size() - 2)
                {
                    hasDefaultSchemaMarker = true;
                }
                
                tokens.remove(i);
                // Steps back so the token that shifts into index i is not skipped.
                i--;
            }
            else if (token.equalsIgnoreCase("AS") &&
                     i == tokens.size() - 3)
            {
                // "AS" is dropped only when it is third from the end; anywhere else it stays as a
                // name part.
                hasDefaultSchemaMarker = true;
                
                tokens.remove(i);
                i--;
            }
            else if (token.charAt(0) == '(')
            {
                // An argument list is not allowed here.
                return false;
            }
            else if (token.charAt(0) == '*')
            {
                // A wildcard is not allowed here.
                return false;
            }
        }
        
        return true;
    }

    public String getCatalog()
    {
    	// Six or more tokens means the first one is the catalog; fewer gives an empty string.
    	if (tokens.size() >= 6)
            return (String)tokens.get(0);
        else
            return "";
    }

    public String getSchema()
    {
        // Only the exact sizes below are recognised; any other count gives an empty string.
        int n = tokens.size();

        // Allow a default_schema marker in this function.
        if (hasDefaultSchemaMarker)
        {
            // catalog.<schema><default_scheme marker>name
            if(n == 8)
                return (String)tokens.get(2);
            // <schema><default_scheme marker>name
            if(n == 6)
                return (String)tokens.get(0);
        }
        else
        {
            // catalog.schema.name
            if(n == 7)
                return (String)tokens.get(2);
            // schema.name
            if(n == 5)
                return (String)tokens.get(0);
        }       
        return "";
    }

    public String getTableName()
    {
        int n = tokens.size();
        
        // With the marker the name sits one token further from the end. For example, with n = 6
        // the table is at index 2 and the last part at index 4.
        if (hasDefaultSchemaMarker)
        {
            if(n >= 4)
                return (String)tokens.get(n - 4);
        }
        else if(n>=3)
        {
            return (String)tokens.get(n - 3);
        }
        return "";
    }

    public String getLastPart()
    {
        if (hasDefaultSchemaMarker)
        {
            // With the marker the final token is not the name; the one before it is.
            return (String)tokens.get(tokens.size() - 2);
        }
        else
        {
            return (String)tokens.get(tokens.size() - 1);
        }
    }

    public boolean hasSchemaPart()
    {
        return hasDefaultSchemaMarker;
    }
}
