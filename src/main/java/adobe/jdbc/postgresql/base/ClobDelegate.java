/*
 * Wraps another clob and forwards each overridden operation to it unchanged, so subclasses can
 * override single operations and inherit the rest. The wrapped clob is fixed at construction, and
 * the exception generator goes to the base class rather than to the target.
 */
package adobe.jdbc.postgresql.base;

import adobe.jdbc.postgresql.util.UtilDebug;

import java.sql.SQLException;

public class ClobDelegate extends ClobBase {
	private static String footprint="$Revision$";

	/**
	 * Never null after construction, per the assertion; subclasses may call it directly.
	 */
	protected ClobBase target;
    
	public ClobDelegate(ClobBase target, BaseExceptions exceptions) {
		super(exceptions);
        UtilDebug.assertTrue(
                    "Must supply the Clob to chain to",
                    target != null );
        this.target = target;
	}

        @Override
        public int write2( long pos, char[] data, int offset, int len )
        throws SQLException {
            return target.write2(pos, data, offset, len );
        }
	
	@Override
	public void truncate( long len ) throws SQLException {
		target.truncate( len );
	}
	
	@Override
	public long length() throws SQLException {
		return target.length();
	}
	
	@Override
	public void close() throws SQLException {
		target.close();
	}

        @Override
        public int read2( char[] data, int offset, long pos, int len )
        throws SQLException {
            return target.read2(data, offset, pos, len);
        }

	@Override
	public boolean supportsPositionSearch() {
		return target.supportsPositionSearch();
	}
	
	@Override
	public long position( String search, long start ) throws SQLException {
		return target.position( search, start );
	}

        @Override
        public long getBaseOffset() {
            return target.getBaseOffset();
        }

        /**
         * Package-private accessor to the wrapped clob for code in this package.
         */
        ClobBase getTarget() {
            return target;
        }
}
