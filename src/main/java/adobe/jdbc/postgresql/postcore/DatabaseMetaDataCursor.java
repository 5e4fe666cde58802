/*
 * Rewrites the raw rows of a metadata query into the column layout that each JDBC DatabaseMetaData
 * result set expects. getValue switches first on the statement's metadataFunction code and then on
 * the 1-based output column. It either builds a fresh value (catalog name, constant, null or a
 * type-derived field) or returns a raw source column from rows, and anything not handled falls
 * through to the base cursor's positional lookup. Type details for the current row are computed
 * once into columnInfo and reused across its columns; next clears them so each row recomputes. The
 * connection's server flags choose the source positions, since Denodo rows use a different layout.
 */
package adobe.jdbc.postgresql.postcore;

import adobe.jdbc.postgresql.base.ColumnValue;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Types;

public class DatabaseMetaDataCursor extends ResultCursor {
  /**
   * Type details of the current row, built by the first getValue call that needs them; null means
   * not yet built for this row.
   */
  ColumnInfo columnInfo;

  protected DatabaseMetaDataCursor()
  {
    // Distinguishes this cursor from the plain ResultCursor, which sets 0.
    cursorType = 1;
  }

  /**
   * Also sets the handle's connection, statement and exceptions, which getValue reads.
   */
  @Override
  public void attach(ServerPreparedStatement p) {
    super.attach(p);
    conn = p.connection;
    statement = p;
    exceptions = p.connection.exceptions;
  }

  @Override
  public boolean next(int size) throws SQLException
  {
    // Cleared before the next row is read so type details of the previous row are not reused for
    // the new one.
    columnInfo = null;
    return super.next(size);
  }

  @Override
  public ColumnValue getValue(int i, int x) throws SQLException {
    // Server flags from the connection; they decide which source position feeds each output column
    // and which columns are null.
    boolean denodo = ((PostgresConnectionImpl)conn).isDenodo;
    boolean postgresql = ((PostgresConnectionImpl)conn).isStandardPostgres;
    boolean greenplum = ((PostgresConnectionImpl)conn).isGreenplum;
    // Output column i is 1-based while rows is 0-based, so rows[i - 1] is the default mapping used
    // when a case breaks out.
    switch (statement.metadataFunction) {
      case 1: // tables
        if(i == 1) {
          // With catalog support the catalog column is the connection's catalog name; without it
          // the break leads to the raw first source column.
          if(((PostgresConnectionImpl)conn).getSupportsCatalogs()) {
            ColumnValue v = conn.newStringValue();
            v.setString(conn.getCatalogName());
            return v;
          }
        } else if(i == 4) { // TABLE_TYPE
            // Denodo rows hold the type name itself and only get upper-cased; other servers send a
            // one-letter code, so "V" becomes "VIEW", and any other code, including null, falls
            // through to the raw fourth column.
            String s = rows[3].resultSet.getString(-1, exceptions);
            if(denodo && s != null) {
              ColumnValue v = conn.newStringValue();
              v.setString(s.toUpperCase());
              return v;
            }

            if("T".equals(s)) {
              ColumnValue v = conn.newStringValue();
              v.setString("TABLE");
              return v;
            }
            else if("V".equals(s)) {
              ColumnValue v = conn.newStringValue();
              v.setString("VIEW");
              return v;
            }
            else if("S".equals(s)) {
              ColumnValue v = conn.newStringValue();
              v.setString("SYSTEM TABLE");
              return v;
            }
        } else if(i > 5) { // TYPE_CAT and the following columns
          ColumnValue v = conn.newStringValue();
          v.setNull();
          return v;
        }
       break;
      case 2: // columns
        if(i == 1) {
          if(((PostgresConnectionImpl)conn).getSupportsCatalogs()) {
            //check if it is denodo
            if(denodo) {
              // the first column is returned as TABLE_CAT
              return rows[0].resultSet;
            }
            ColumnValue v = conn.newStringValue();
            v.setString(conn.getCatalogName());
            return v;
          }
        } else if(i >= 5) {
          // Type details are built once per row: the Denodo layout passes the raw type literal,
          // scale and unsigned flag to getTypeInfo, while other servers pass the numeric type,
          // precision, scale and radix to buildTypeInfo.
          if(columnInfo == null) {
            if(denodo) {
              int size = rows[4].resultSet.getInt(exceptions);
              String typeLiteral = rows[5].resultSet.getString(-1, exceptions);
              int decimalType = rows[6].resultSet.getInt(exceptions);
              int scaleSize = rows[7].resultSet.getInt(exceptions);
              boolean isUnsignedType = rows[9].resultSet.getBoolean(exceptions);
              columnInfo = ((PostgresConnectionImpl)conn).getTypeInfo(size, typeLiteral,
                  decimalType, scaleSize, isUnsignedType, 2);
            } else {
              int type = rows[4].resultSet.getInt(exceptions);
              int precision = rows[5].resultSet.getInt(exceptions);
              int scale = rows[6].resultSet.getInt(exceptions);
              int radix = rows[10].resultSet.getInt(exceptions);
              columnInfo = ((PostgresConnectionImpl)conn).buildTypeInfo(type, precision, scale, radix, -1);
            }
          }

          // Every output column from 5 to 23 returns inside this switch; a column beyond 23 falls
          // through to the raw positional value.
          switch(i) {
            case 5: {// DATA_TYPE
              ColumnValue v = conn.newIntValue(); 
              v.setInt(columnInfo.sqlType);
              return v;
            } 
            case 6: {// TYPE_NAME
              ColumnValue v = conn.newStringValue();
              v.setString(columnInfo.typeName);
              return v;
            }
            case 7: {// COLUMN_SIZE
              ColumnValue v = conn.newIntValue(); 
              v.setInt(columnInfo.precision);
              return v;
            }
            case 8:
            case 19:
            case 20:
            case 21:
            case 22:// -- returned as null
            {
              ColumnValue v = conn.newStringValue();
              v.setNull();
              return v;
            } 
            case 9: {// DECIMAL_DIGITS
              ColumnValue v = conn.newIntValue(); 
              v.setInt(columnInfo.scale);
              return v;
            }
            case 10: { // NUM_PREC_RADIX, null when not denodo
              if(denodo) {
                return rows[8].resultSet;
              } else {
                ColumnValue v = conn.newStringValue(); 
                v.setNull();
                return v;
              }
            } 
            case 11: {// NULLABLE
              ColumnValue v = conn.newIntValue();
              v.setInt(columnInfo.nullable);
              return v;
            }
            case 12: {// REMARKS
              // Denodo rows carry extra type columns ahead of REMARKS, so the source position
              // moves from 7 to 10; later raw columns shift the same way.
              return rows[denodo ? 10 : 7].resultSet;
            }
            case 13: {// COLUMN_DEFAULT
              return rows[denodo ? 11 : 8].resultSet;
            }
            case 14: // SQL_DATA_TYPE
            case 15: {// SQL_DATETIME_SUB
              if(denodo) {
                return rows[12].resultSet;
              } else {
                ColumnValue v = conn.newStringValue();
                v.setNull();
                return v;
              }
            }
            case 16: {// CHAR_OCTET_LENGTH
              if(columnInfo == null) {
                ColumnValue v = conn.newStringValue();
                v.setNull();
                return v;
              } else {
                int type = columnInfo.sqlType;
                int precision = columnInfo.precision;
                int encoding = ((PostgresConnectionImpl)conn).protocolConnection.serverVersionNumber;
                ColumnValue v = conn.newIntValue();

                switch (type) {
                  case Types.LONGNVARCHAR:
                  case Types.NCHAR:
                  case Types.NVARCHAR:
                  case Types.LONGVARCHAR:
                  case Types.CHAR:
                  case Types.VARCHAR:
                  case Types.CLOB:
                  case Types.SQLXML:
                  case Types.NCLOB:
                    // Servers other than standard PostgreSQL and Greenplum report the character
                    // precision directly as the octet length.
                    if( (!postgresql) && (!greenplum) ) {
                      v.setInt(precision);
                    } else {
                      // The product is computed in long so it cannot overflow int, then capped;
                      // for example encoding 4 and precision 10 give 40, while a product above
                      // 2147483647 returns 2147483647.
                      long length = encoding * ((long) precision);
                      long top = ((long) Integer.MAX_VALUE);
                      if( length > top ) {
                        v.setInt(Integer.MAX_VALUE);
                      } else {
                        v.setInt((int)length);
                      }
                    }
                    break;

                  // Binary types report precision as the byte length; any type not listed gets a
                  // null octet length.
                  case Types.BIT:
                  case Types.LONGVARBINARY:
                  case Types.VARBINARY:
                  case Types.BINARY:
                  case Types.BLOB:
                    v.setInt(precision);
                    break;

                  default:
                    v = conn.newStringValue();
                    v.setNull();
                    break;
                }
                return v;
              }
            }
            case 17: {// ORDINAL_POSITION
              return rows[denodo ? 13 : 9].resultSet;
            }
            case 18: {// IS_NULLABLE
              ColumnValue v = conn.newStringValue();
              // Only columnNullable gives YES; columnNoNulls and columnNullableUnknown both give
              // NO.
              if(columnInfo.nullable == DatabaseMetaData.columnNullable) {
                v.setString("YES");
              } else {
                v.setString("NO");
              }
              return v;
            }
            case 23: {// IS_AUTOINCREMENT
              if (denodo) {
                boolean isAutoIncrement = rows[14].resultSet.getBoolean(exceptions);
                ColumnValue v = conn.newStringValue();
                v.setString(isAutoIncrement ? "YES" : "NO" );
                return v;
              }

              // When schema units are supported, source column 12 is checked first and a or d in
              // either case marks the column as auto-increment; otherwise the default expression
              // decides.
              String s = spp.connection.isSchemaUnitSupported() ? rows[11].resultSet.getString(-1, exceptions) : null;
              ColumnValue v = conn.newStringValue();
              if(s != null && (s.equalsIgnoreCase("a") || s.equalsIgnoreCase("d"))) {
                v.setString("YES");
              } else {
                String dv = rows[8].resultSet.getString(-1, exceptions);
                // For example a default of nextval('t_id_seq'::regclass) gives YES, and a null
                // default gives NO.
                if((dv != null) && (dv.contains("nextval") || dv.contains("identity"))) {
                  v.setString("YES");
                } else {
                  v.setString("NO");
                }
              }
              return v;
            }
          }
        }// end of checks
        break;
      case 5: // procedures
        if(i == 1) {
          if(((PostgresConnectionImpl)conn).getSupportsCatalogs()) {
            if (denodo) {
              return rows[0].resultSet;
            }
            ColumnValue v = conn.newStringValue();
            v.setString(conn.getCatalogName());
            return v;
          }
        } else if(i >= 4) {
          switch(i) {
            case 4:
            case 5:
            case 6: {// reserved columns
              ColumnValue v = conn.newStringValue();
              v.setNull();
              return v;
            }
            case 7: {// REMARKS
              return rows[3].resultSet;
            }
            case 8: {// PROCEDURE_TYPE
              if (denodo) {
                String kind = rows[4].resultSet.getString(-1, exceptions);
                ColumnValue v = conn.newIntValue();
                // Denodo maps the kind predefined, in any case, to 2 and anything else to 0; other
                // servers always report 2. These equal the values of
                // DatabaseMetaData.procedureReturnsResult and procedureResultUnknown.
                if (kind.equalsIgnoreCase("predefined")) {
                  v.setInt(2);
                } else {
                  v.setInt(0);
                }
                return v;
              }
              ColumnValue v = conn.newIntValue();
              v.setInt(2);
              return v;
            }
            case 9: {// SPECIFIC_NAME
              return rows[2].resultSet;
            }
          }
        }
        break;
      case 6:  // procedure columns
      case 24: // function columns
        // Function columns take the catalog name in column 1 as well; when neither branch returns,
        // i keeps its value and the shared procedure-column code below handles it.
        if(statement.metadataFunction == 24) {
          if(i == 1) {
            if(((PostgresConnectionImpl)conn).getSupportsCatalogs()) {
              ColumnValue v = conn.newStringValue();
              v.setString(conn.getCatalogName());
              return v;
            }
          } else if(i >= 14) {
            // function column positions mapped onto the procedure column layout
            switch(i) {
              // For example function column 15 becomes 18 and is served by the ORDINAL_POSITION
              // case below.
              case 14:
                i = 17;
                break;
              case 15:
                i = 18;
                break;
              case 16:
                i = 19;
                break;
              case 17:
                i = 20;
                break;
            }
          }
        }
        if(i == 1) {
          if(((PostgresConnectionImpl)conn).getSupportsCatalogs()) {
            if (denodo) {
              return rows[0].resultSet; // TABLE_CAT = TABLE_SCHEM
            }
            ColumnValue v = conn.newStringValue();
            v.setString(conn.getCatalogName());
            return v;
          }
        }
        else if(i==5 && denodo) {    // COLUMN_TYPE
          // Denodo sends the parameter direction as text; IN, INOUT and OUT match in any case and
          // anything else maps to procedureColumnUnknown.
          String x1 = rows[4].resultSet.getString(-1, exceptions);
          ColumnValue v = conn.newIntValue();
          if(x1.equalsIgnoreCase("IN"))
            v.setInt(DatabaseMetaData.procedureColumnIn);
          else if (x1.equalsIgnoreCase("INOUT"))
            v.setInt(DatabaseMetaData.procedureColumnInOut);
          else if(x1.equalsIgnoreCase("OUT"))
            v.setInt(DatabaseMetaData.procedureColumnOut);
          else
            v.setInt(DatabaseMetaData.procedureColumnUnknown);
          return v;
        }
        else if(i >= 6) {
          // Same once-per-row type lookup as for columns, but without precision or scale in the
          // source: non-Denodo rows pass -1 for both and 2 as the radix.
          if(columnInfo == null) {
            if(denodo) {
              int typeNumber = rows[5].resultSet.getInt(exceptions);
              String typeName = rows[6].resultSet.getString(-1, exceptions);
              boolean isUnsignedType = rows[8].resultSet.getBoolean(exceptions);
              columnInfo = ((PostgresConnectionImpl)conn).getTypeInfo(typeNumber, typeName, 0, 0, isUnsignedType, 6);
            } else {
              int type = rows[5].resultSet.getInt(exceptions);
              columnInfo = ((PostgresConnectionImpl)conn).buildTypeInfo(type, -1, -1, 2, -1);
            }
          }

          switch(i) {
            case 6: {// DATA_TYPE
              ColumnValue v = conn.newIntValue(); 
              v.setInt(columnInfo.sqlType);
              return v;
            } 
            case 7: {// TYPE_NAME
              ColumnValue v = conn.newStringValue();
              v.setString(columnInfo.typeName);
              return v;
            }
            case 8:
            case 9: // PRECISION & LENGTH
            {
              ColumnValue v = conn.newIntValue(); 
              v.setInt(columnInfo.precision);
              return v;
            } 
            case 10: {// SCALE
              ColumnValue v = conn.newIntValue(); 
              v.setInt(columnInfo.scale);
              return v;
            }
            case 11: { // RADIX, null when not denodo
              if(denodo) {
                return rows[7].resultSet;
              } else {
                ColumnValue v = conn.newStringValue(); 
                v.setNull();
                return v;
              }
            } 
            case 12: {// NULLABLE
              ColumnValue v = conn.newIntValue();
              v.setInt(columnInfo.nullable);
              return v;
            }
            case 13: // REMARKS
            case 14: // COLUMN_DEF
            case 15: // SQL_DATA_TYPE
            case 16: // SQL_DATETIME_SUB
            case 17: {// CHAR_OCTET_LENGTH
              ColumnValue v = conn.newStringValue();
              v.setNull();
              return v;
            }
            case 18: {// ORDINAL_POSITION
              // Denodo has no position column in this layout, so ORDINAL_POSITION is null there.
              if (denodo)
              {
                ColumnValue v = conn.newIntValue();
                v.setNull();
                return v;
              }
              return rows[6].resultSet;
            }
            case 19: {// IS_NULLABLE
              ColumnValue v = conn.newStringValue();
              if(columnInfo.nullable == DatabaseMetaData.columnNullable) {
                v.setString("YES");
              } else {
                v.setString("NO");
              }
              return v;
            }
            case 20: {// SPECIFIC_NAME
              return rows[2].resultSet;
            }
          }
        }
        break;
      case 7: // best row identifier
        // Type details are needed by several columns of every row, so they are built before the
        // column switch from source positions 2, 3 and 4.
        if(columnInfo == null) {
          int type = rows[2].resultSet.getInt(exceptions);
          int precision = rows[3].resultSet.getInt(exceptions);
          int scale = rows[4].resultSet.getInt(exceptions);
          columnInfo = ((PostgresConnectionImpl)conn).buildTypeInfo(type, precision, scale, 2, -1);
        }
        switch(i) {
          case 1: {// SCOPE
            ColumnValue v = conn.newIntValue();
            // 0 equals DatabaseMetaData.bestRowTemporary.
            v.setInt(0);
            return v;
          }
          case 2: {// COLUMN_NAME
            return rows[1].resultSet;
          }
          case 3: {// DATA_TYPE
            ColumnValue v = conn.newIntValue();
            v.setInt(columnInfo.sqlType);
            return v;
          }
          case 4: {// TYPE_NAME
            ColumnValue v = conn.newStringValue();
            v.setString(columnInfo.typeName);
            return v;
          }
          case 5:
          case 6: {// COLUMN_SIZE & BUFFER_LENGTH
            ColumnValue v = conn.newIntValue();
            v.setInt(columnInfo.precision);
            return v;
          }
          case 7: {// DECIMAL_DIGITS
            ColumnValue v = conn.newIntValue();
            v.setInt(columnInfo.scale);
            return v;
          }
          case 8: {// PSEUDO_COLUMN
            ColumnValue v = conn.newIntValue();
            // 1 equals DatabaseMetaData.bestRowNotPseudo.
            v.setInt(1);
            return v;
          }
        }
        break;
      case 9:
      case 13:
      case 14:
      case 16:
        // Column 1 becomes the catalog name when supported, except for function 13 on Denodo,
        // which keeps the raw value.
        if(i == 1) {
          if(denodo && 13 == statement.metadataFunction) {
            return super.getValue(i, x);
          }
          if(((PostgresConnectionImpl)conn).getSupportsCatalogs()) {
            ColumnValue v = conn.newStringValue();
            v.setString(conn.getCatalogName());
            return v;
          }
        }
        // For function 14 on Denodo, column 5 is the cursor's rowNumber rather than a source
        // value.
        if(denodo && 14 == statement.metadataFunction && i == 5) {
          ColumnValue v = conn.newIntValue();
          v.setInt(rowNumber);
          return v;
        }
        if(denodo && 13 == statement.metadataFunction && i == 4) {
          // the source column holds the opposite flag
          boolean flag = super.getValue(i, x).getBoolean(exceptions);
          ColumnValue v = conn.newBooleanValue();
          v.setBoolean(!flag);
          return v;
        }
        break;
      case 10:
      case 11:
      case 12:
        // Only columns 1 and 5 are catalog columns here, and only with catalog support; for any
        // other case, only column 9 of functions 11 and 12 on Denodo is replaced, by rowNumber,
        // and the rest take the raw value.
        if((i != 1 && i != 5) || !((PostgresConnectionImpl)conn).getSupportsCatalogs()) {
          if(denodo && (11 == statement.metadataFunction || 12 == statement.metadataFunction) && i == 9) {
            ColumnValue v = conn.newIntValue();
            v.setInt(rowNumber);
            return v;
          }
          break;
        }
        // Denodo supplies the catalog in the first source column, so output columns 1 and 5 both
        // return rows[0].
        if(denodo) {
          return rows[0].resultSet;
        }
        {
          ColumnValue v = conn.newStringValue();
          v.setString(conn.getCatalogName());
          return v;
        }
      case 15:
        // In this layout the catalog sits in output column 2, not column 1.
        if(i == 2 && ((PostgresConnectionImpl)conn).getSupportsCatalogs()) {
          ColumnValue v = conn.newStringValue();
          v.setString(conn.getCatalogName());
          return v;
        }
        break;
      case 23:
        if(i == 1) {
          if(((PostgresConnectionImpl)conn).getSupportsCatalogs()) {
            ColumnValue v = conn.newStringValue();
            v.setString(conn.getCatalogName());
            return v;
          }
        } else if(i == 5) {
          // The return type oid sits at source position 3; oid 1790 maps to 2 and any other to 1,
          // the values of DatabaseMetaData.functionReturnsTable and functionNoTable.
          int typeOid = rows[3].resultSet.getInt(exceptions);
          ColumnValue v = conn.newIntValue();
          if(typeOid == 1790) {
            v.setInt(2);
          } else {
            v.setInt(1);
          }
          return v;
        } else if(i == 4) { // REMARKS, after the return type oid
          return rows[4].resultSet;
        } else if(i == 6) {
          return rows[2].resultSet;
        }
        break;
      default:
        break;
    } // end switch
    // A column not handled above, or handled only for some servers, returns the raw source column
    // at i - 1.
    return super.getValue(i, x);
  }
}
