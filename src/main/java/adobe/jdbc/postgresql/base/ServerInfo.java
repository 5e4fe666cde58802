package adobe.jdbc.postgresql.base;

/**
 * The context of one DatabaseMetaData call: the JDBC connection.
 */
public class ServerInfo
{
  public final BaseConnection connection;

  public ServerInfo(BaseConnection connection)
  {
    this.connection = connection;
  }
}
