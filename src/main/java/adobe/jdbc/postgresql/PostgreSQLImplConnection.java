/*
 * Overrides connection feature checks: the prepare threshold is always supported, while ref
 * cursors and catalog fetch need server major version 12 or later.
 */
package adobe.jdbc.postgresql;

import adobe.jdbc.postgresql.postcore.PostgresConnectionImpl;

public class PostgreSQLImplConnection extends PostgresConnectionImpl 
{
	@Override
	protected boolean isPrepareThresholdSupported()
	{
		return true;
	}


	@Override
	public boolean isSchemaUnitSupported(){
		// Never on Yellowbrick; otherwise needs server major version 10 or later
		return (!(isYellowbrick)) && (majorVersion > 9);
	}

	@Override
	public boolean isRefCursorSupported(){
		return majorVersion >= 12;
	}
	@Override
	public boolean isCatalogFetchSupported(){
		return majorVersion >= 12;
	}

}
