package adobe.jdbc.postgresql.base;

/**
 * The context of one DatabaseMetaData call: the JDBC connection and its implementation.
 */
public class ServerInfo
{
  public final BaseConnection connection;
  public final AbstractPgConnection implConnection;

  public ServerInfo(BaseConnection connection)
  {
    this.connection = connection;
    this.implConnection = connection.implConnection;
  }
}
