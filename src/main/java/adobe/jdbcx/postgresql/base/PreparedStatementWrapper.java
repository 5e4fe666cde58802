package adobe.jdbcx.postgresql.base;

import java.sql.PreparedStatement;

/**
 * The PreparedStatement handle the class creators build; all of its work is in
 * BaseStatementWrapper.
 */
public class PreparedStatementWrapper extends BaseStatementWrapper
{
	public PreparedStatementWrapper() {
	}

	public PreparedStatementWrapper(BaseConnectionWrapper wrapper, PreparedStatement aStatement) {
		super(wrapper, aStatement);
	}
}
