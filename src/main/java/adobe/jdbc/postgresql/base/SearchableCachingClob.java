/*
 * Adds substring search to a caching clob by loading everything from the start position to the end
 * into the cache, then running a search strategy over the cached characters. A one-character
 * pattern uses a dedicated single-character strategy; longer patterns use the substring strategy
 * held in the field.
 */
package adobe.jdbc.postgresql.base;

import adobe.jdbc.postgresql.util.PgDriverException;
import adobe.jdbc.postgresql.util.SingleCharSearchStrategy;
import adobe.jdbc.postgresql.util.SubstringSearchStrategy;
import adobe.jdbc.postgresql.util.UtilSearchStrategy;

import java.sql.SQLException;

public class SearchableCachingClob extends CachingClob {
	private static String footprint="$Revision$";
    
    private UtilSearchStrategy searchStrategy = new SubstringSearchStrategy();

	public SearchableCachingClob(ClobBase clob,
                                 BaseExceptions exceptions) {
		super(clob, exceptions);
	}

	/**
	 * Fills the cache from the start position to the end of the clob
	 * and searches the cached characters for the pattern.
     */ 
	@Override
	public long position(String search, long from) throws SQLException {
        UtilSearchStrategy searching = searchStrategy;
        if (search.length() == 1) //optimized case
            searching = new SingleCharSearchStrategy();
		// The start is later narrowed to int, so larger values are rejected first.
		if (from > Integer.MAX_VALUE)  
			throw exceptions.createException(6068);
		// With length 100 and from 10, this caches 100-9 = 91 characters, positions 10 through
		// 100.
		fillCache(from, (int)(length() - (from-1) ));
        int f = (int)from;
        char[] pat = search.toCharArray();
        try {
            return searching.search(getCacheChars(), pat, f);
        } catch (PgDriverException e) {
            // Strategy failures are turned into SQLException through the shared exception
            // generator.
            throw exceptions.wrapException(e);
        }
	}         

	@Override
	public boolean supportsPositionSearch() {
		return true;
	}
}
