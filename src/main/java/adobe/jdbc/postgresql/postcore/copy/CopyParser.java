/*
 * Turns a COPY statement that names a local file in braces, such as "COPY t FROM {LOCALFILE
 * 'data.csv'}", into server SQL that uses STDIN or STDOUT, plus the file path and direction. A
 * private tokenizer splits the text into words, unquoted string contents and single brace tokens,
 * and records where the outer braces start and end. parseCopyCommand walks those tokens to find
 * the direction and the path, then splices the target keyword in place of the braced part. The
 * resulting CopyCommand is what CopyIn and CopyOut execute.
 */
package adobe.jdbc.postgresql.postcore.copy;

import java.text.ParseException;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class CopyParser {
	/**
	 * CopyIn reads the local file in chunks of this size.
	 */
	public static final int BUFFER_SIZE = 65536;
	
	public static final String STDIN_TARGET = "STDIN";
    public static final String STDOUT_TARGET = "STDOUT";
    public static final String FROM_KEYWORD = "FROM";
    public static final String TO_KEYWORD = "TO";
    public static final String LOCALFILE_KEYWORD = "LOCALFILE";

    private static final char BRACE_OPEN = '{';
	private static final char BRACE_CLOSE = '}';
	
	private CopyParser() {}
	
	/**
	 * For "COPY t FROM {LOCALFILE 'data.csv'}" the tokens are COPY, t, FROM, {, LOCALFILE and
	 * data.csv, so target is STDIN, localfile is data.csv and the SQL becomes "COPY t FROM STDIN".
	 * Text that has no tokens makes the first consumeToken throw NoSuchElementException.
	 */
	public static CopyCommand parseCopyCommand(String pSql, boolean usePassthrough) throws ParseException
    {
        String target = null;
        String localfile = null;
        boolean expectingLocalFile = false;
        boolean skipped = false;
		String remainder = null;

        final CopyTokenizer tokenizer = new CopyTokenizer(pSql);
        do
        {
            final String word = tokenizer.consumeToken();
            // Keywords match in any letter case; LOCALFILE counts only right after an opening
            // brace, and the next ordinary token after it, with its quotes already stripped,
            // becomes the path.
            switch (word.toUpperCase())
            {
                case FROM_KEYWORD:
                    target = STDIN_TARGET;
                    skipped = false;
                    break;
                case TO_KEYWORD:
                    target = STDOUT_TARGET;
                    skipped = false;
                    break;
                case LOCALFILE_KEYWORD:
                    if (skipped) {
                        expectingLocalFile = true;
                        skipped = false;
                    }
                    break;
                case "{":
                    skipped = true;
                    break;
                default:
                    if (expectingLocalFile) {
                        localfile = word;
                        expectingLocalFile = false;
                    }
                    break;
            }
        } while (tokenizer.hasNext());

        // Rebuild query after removing braces
        final int braceStart = tokenizer.getFirstBrace();
        final int braceEnd = tokenizer.getEndOfBraces();
        
        // Without a closing outer brace there is nothing to replace; only a FROM statement may
        // then pass through unchanged, with no local file, and anything else is a ParseException
        // at offset 0.
        if (braceStart == -1 || braceEnd == -1) {
        	//COPY command without {LOCALFILE 'file_path'} is passed through unchanged
        	if (usePassthrough
        		&& target != null && target.equals( STDIN_TARGET )) { //STDOUT not supported
        			
        		remainder = pSql;
        				
        	} else {
        		throw new ParseException("The file used to perform COPY operation should be in the format {LOCALFILE 'file_path'}", 0);
        	}
        } else {	
	        final StringBuilder builder = new StringBuilder();
	        // endOfBraces lies two past the closing brace, so the one character after it, normally
	        // a space, is replaced by the inserted " ": "COPY t TO {LOCALFILE 'f'} WITH CSV"
	        // becomes "COPY t TO STDOUT WITH CSV".
	        builder.append(pSql.substring(0, braceStart))
	            .append(target);
	        if (braceEnd < pSql.length())
	        {
	            builder.append(" ").append(pSql.substring(braceEnd));
	        }
	        remainder = builder.toString();
        }
        
        return new CopyCommand(localfile, remainder, target);
    }

    /**
     * Scans a mutable copy of the SQL, since a doubled quote is collapsed by deleting one
     * character from it, and always keeps one token of lookahead in nextToken.
     */
    private static class CopyTokenizer implements Iterator
    {
        private final StringBuilder source;
        private int position = 0;
        private String nextToken;
        private int firstBrace = -1;
        private int endOfBraces = -1;
        /**
         * Nesting depth of braces; the brace that brings it back to 0 ends the scan.
         */
        int braceDepth = 0;

        CopyTokenizer(String pCopyString)
        {
            this.source = new StringBuilder(pCopyString);
            this.nextToken = scanToken();
        }

	    @Override
	    public boolean hasNext()
        {
            return nextToken != null;
        }

        public String consumeToken()
        {
            if (nextToken == null)
                throw new NoSuchElementException();
            final String currentToken = nextToken;
            nextToken = scanToken();
            // Scanning ends at the outer closing brace, so text after the braces is never
            // tokenized and is copied into the rebuilt SQL unchanged.
            if (nextToken != null && nextToken.equals(String.valueOf(BRACE_CLOSE)) && braceDepth == 0)
            {
                nextToken = null;
            }
            return currentToken;
        }

        public int getFirstBrace()
        {
            return firstBrace;
        }

        public int getEndOfBraces()
        {
            return endOfBraces;
        }

        /**
         * Skips whitespace and returns null at the end of the text; a brace is a one-character
         * token, a quoted string comes back without its quotes, and a bare word ends at whitespace
         * or before a brace.
         */
        private String scanToken()
        {
            if (position == source.length())
                return null;
            char currChar = source.charAt(position++);
            while (currChar == ' ' || currChar == '\t' || currChar == '\r' || currChar == '\n')
            {
                if (position == source.length())
                    return null;
                currChar = source.charAt(position++);
            }

            char quoteChar = ' ';

            switch (currChar)
            {
                case '\'':
                case '"':
                    quoteChar = currChar;
                    break;
                case BRACE_OPEN:
                    if (firstBrace == -1)
                    {
                        // position is already past the '{', so one is subtracted to record the
                        // index of the brace itself.
                        firstBrace = position-1;
                    }
                    braceDepth++;
                    return Character.toString(currChar);
                case BRACE_CLOSE:
                    braceDepth--;
                    if (braceDepth == 0)
                    {
                        endOfBraces = position+1;
                    }
                    return Character.toString(currChar);
            }
            // For a bare word, position is already one past its first character, so start steps
            // back one; for a quoted string, start is just after the opening quote.
            int start = position + ((quoteChar == ' ') ? -1 : 0);
            while (position < source.length())
            {
                currChar = source.charAt(position++);
                if (quoteChar == ' ')
                {
                    if (currChar == ' ' || currChar == '\t' || currChar == '\r' || currChar == '\n')
                        return source.substring(start, position - 1);
                    if (currChar == BRACE_OPEN || currChar == BRACE_CLOSE)
                    {
                        --position;
                        return source.substring(start, position);
                    }
                }
                else if (currChar == quoteChar)
                {
                    // a doubled quote stands for one literal quote
                    if (position < source.length() && source.charAt(position) == currChar)
                    {
                        // Deleting the second quote keeps one literal quote in the token: 'it''s'
                        // yields it's.
                        source.deleteCharAt(position);
                        continue;
                    }
                    return source.substring(start, position - 1);
                }
            }
            // An unterminated quote or a final word runs to the end of the text.
            return source.substring(start);
        }

        @Override
        public Object next()
        {
            return consumeToken();
        }
    }

    /**
     * localFile is null when the statement was passed through, sql is what gets sent to the
     * server, and direction is STDIN or STDOUT depending on the last FROM or TO seen.
     */
    public static class CopyCommand
    {
        private String localFile;
        private String sql;
        private String direction;

        private CopyCommand(String pLocalFile, String pSql, String pDirection)
        {
            this.localFile = pLocalFile;
            this.sql = pSql;
            this.direction = pDirection;
        }

        public String getLocalFile()
        {
            return localFile;
        }   

        public String getSql()
        {
            return sql;
        }

        public String getDirection()
        {
            return direction;
        }
    }
    
}
