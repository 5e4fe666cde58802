package adobe.jdbcx.postgresql.base;

import java.sql.DatabaseMetaData;

/**
 * The DatabaseMetaData handle DefaultWrapperFactory builds.
 */
public class BasicDatabaseMetaDataWrapper extends DatabaseMetaDataWrapper
{
	public BasicDatabaseMetaDataWrapper() {
	}

	public BasicDatabaseMetaDataWrapper(DatabaseMetaData aMetaData, BaseConnectionWrapper wrapper) {
		super(aMetaData, wrapper);
	}
}
