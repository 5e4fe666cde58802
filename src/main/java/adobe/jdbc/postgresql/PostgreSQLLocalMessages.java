/*
 * Inherits the postcore error codes unchanged and adds no members.
 */
package adobe.jdbc.postgresql;

import adobe.jdbc.postgresql.postcore.PostcoreErrorCodes;

public class PostgreSQLLocalMessages extends PostcoreErrorCodes {
}
