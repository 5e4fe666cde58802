package adobe.jdbcx.postgresql.base;

import java.sql.Statement;

/**
 * The Statement handle DefaultWrapperFactory builds: a StatementWrapper with a finalizer that
 * drops its references. It does not close the driver statement, since that would use the
 * connection from the collector's thread.
 */
public class BasicStatementWrapper extends StatementWrapper
{
	public BasicStatementWrapper() {
	}

	public BasicStatementWrapper(BaseConnectionWrapper wrapper, Statement aStatement) {
		super(wrapper, aStatement);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void finalize() throws Throwable {
		try {
			release();
		} finally {
			super.finalize();
		}
	}
}
