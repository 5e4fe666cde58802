/*
 * Holds the type letters, authentication codes, transaction status letters, request codes, SSL
 * mode values and type OIDs used when building and reading wire protocol messages.
 * ParallelWriteStrategy compares against MSG_COPY_DATA to pick its only supported layout. Several
 * letters appear in both the frontend and backend groups, so a type byte can be read only together
 * with the direction it travels. All members are compile-time constants, so other classes copy
 * their values in when compiled and must be recompiled after a value here changes.
 */
package adobe.jdbc.postgresql.postcore.wire;

/**
 * Constants for the Postgres wire protocol.
 */
public class ProtocolConstants {

    /**
     * The private constructor means the class only carries static fields and is never instantiated
     * from outside.
     */
    private ProtocolConstants() {}

    /* Frontend to backend protocol messages. */
    public static final char BYTE_NUL                  = '\0';
    /**
     * Has value 1, the same code that BufferedProtocolWriter.writeCString checks when deciding
     * whether to quote a string, though that method compares the literal directly.
     */
    public static final char BYTE_SOH                  = '\001';
    public static final char MSG_BIND                   = 'B';
    /**
     * Shares 'C' with MSG_COMMAND_COMPLETE in the backend group.
     */
    public static final char MSG_CLOSE                  = 'C';
    /**
     * Shares 'D' with MSG_DATA_ROW.
     */
    public static final char MSG_DESCRIBE               = 'D';
    /**
     * Shares 'E' with MSG_EXECUTE and with TXN_STATUS_FAILED, so the letter alone does not tell
     * these apart.
     */
    public static final char MSG_ERROR_RESPONSE         = 'E';
    /**
     * Shares 'H' with MSG_COPY_OUT_RESPONSE.
     */
    public static final char MSG_FLUSH                  = 'H';
    public static final char MSG_FUNCTION_CALL          = 'F';
    public static final char MSG_PARSE                  = 'P';
    public static final char MSG_PASSWORD               = 'p';
    public static final char MSG_QUERY                  = 'Q';
    /**
     * Shares 'S' with MSG_PARAMETER_STATUS.
     */
    public static final char MSG_SYNC                   = 'S';
    public static final char MSG_TERMINATE              = 'X';

    /* Backend to frontend protocol messages. */
    public static final char MSG_AUTH_REQUEST           = 'R';
    public static final char MSG_BACKEND_KEY            = 'K';
    public static final char MSG_BIND_COMPLETE          = '2';
    public static final char MSG_CLOSE_COMPLETE         = '3';
    public static final char MSG_COMMAND_COMPLETE       = 'C';
    public static final char MSG_COPY_IN_RESPONSE       = 'G';
    public static final char MSG_COPY_FAIL              = 'f';
    public static final char MSG_COPY_OUT_RESPONSE      = 'H';
    public static final char MSG_DATA_ROW               = 'D';
    /**
     * Has the same letter as TXN_STATUS_IDLE, which is a status value carried inside a message
     * rather than a message type.
     */
    public static final char MSG_EMPTY_QUERY            = 'I';
    public static final char MSG_EXECUTE                = 'E';
    public static final char MSG_FUNCTION_RESULT        = 'V';
    public static final char MSG_NO_DATA                = 'n';
    public static final char MSG_NOTICE_RESPONSE        = 'N';
    public static final char MSG_NOTIFY                 = 'A';
    public static final char MSG_PARAM_DESCRIPTION      = 't';
    public static final char MSG_PARAMETER_STATUS       = 'S';
    public static final char MSG_PARSE_COMPLETE         = '1';
    public static final char MSG_PORTAL_SUSPENDED       = 's';
    public static final char MSG_READY_FOR_QUERY        = 'Z';
    public static final char MSG_ROW_DESCRIPTION        = 'T';
    /**
     * ParallelWriteStrategy.setMessageType accepts only this type and throws for any other. It
     * writes 'd' at buffer[0], keeps bytes 1 to 4 for the length, and starts the body at position
     * 5.
     */
    public static final char MSG_COPY_DATA              = 'd';
    public static final char MSG_COPY_DONE              = 'c';

    /**
     * Authentication codes are plain ints matched by equality, and no constant in this group has
     * the value 1.
     */
    public static final int AUTH_OK               = 0;
    public static final int AUTH_KERBEROS_V5      = 2;
    public static final int AUTH_CLEARTEXT        = 3;
    public static final int AUTH_CRYPT            = 4;
    public static final int AUTH_MD5              = 5;
    public static final int AUTH_SCM              = 6;
    public static final int AUTH_GSS              = 7;
    /**
     * The continuation code is the start code plus one: GSS is 7 and its continuation is 8.
     */
    public static final int AUTH_GSS_CONTINUE     = 8;
    public static final int AUTH_SSPI             = 9;
    public static final int AUTH_SASL             = 10;
    /**
     * SASL runs 10, 11, 12 for start, continue and final.
     */
    public static final int AUTH_SASL_CONTINUE    = 11;
    public static final int AUTH_SASL_FINAL       = 12;

    /**
     * Transaction status letters share their char type with the message letters, so a status must
     * be read from its own position in a message and not compared with a type byte.
     */
    public static final char TXN_STATUS_IDLE     = 'I';
    public static final char TXN_STATUS_IN_BLOCK = 'T';
    public static final char TXN_STATUS_FAILED   = 'E';

    /**
     * The three values are distinct powers of two, so they combine with OR and are tested with
     * AND: FLAG_BIT_1 | FLAG_BIT_4 is 5, and 5 & FLAG_BIT_2 is 0.
     */
    public static final int FLAG_BIT_1                = 1;
    public static final int FLAG_BIT_2                = 2;
    public static final int FLAG_BIT_4                = 4;

    /**
     * The two request codes differ only in the last digit, so a check must compare the whole int.
     */
    public static final int CANCEL_REQUEST_CODE       = 80877102;
    public static final int SSL_REQUEST_CODE          = 80877103;

    /* values for sslmode */

    public static final int SSL_MODE_DISABLE      = 0;
    /**
     * The SSL modes run 0, 1, 2 with no gaps.
     */
    public static final int SSL_MODE_ALLOW        = 1;
    public static final int SSL_MODE_REQUIRE      = 2;


    /**
     * These have the same values as FLAG_BIT_1 and FLAG_BIT_4 but are separate names, so either
     * set can be changed without touching the other.
     */
    public static final int    RESULT_FLAG_1                 = 1;
    public static final int    RESULT_FLAG_4                 = 4;
    /**
     * The only negative constant in the class.
     */
    public static final int    NO_VALUE                      = -1;
    public static final int    STATE_ZERO                    = 0;
    public static final int    STATE_ONE                     = 1;

    /**
     * These error codes are not consecutive: 6, 9, 13 and 14.
     */
    public static final int    ERROR_CODE_6                  = 6;
    public static final int    ERROR_CODE_9                  = 9;
    public static final int    ERROR_CODE_13                 = 13;
    public static final int    ERROR_CODE_14                 = 14;
    // bool
    public static final int    OID_BOOL                      = 16;
    // bytea
    public static final int    OID_BYTEA                     = 17;
    // char
    public static final int    OID_CHAR                      = 18;
    // name
    public static final int    OID_NAME                      = 19;
    // int8
    public static final int    OID_INT8                      = 20;
    // int2
    public static final int    OID_INT2                      = 21;
    // int2vector
    public static final int    OID_INT2VECTOR                = 22;
    // int4
    public static final int    OID_INT4                      = 23;
    // regproc
    public static final int    OID_REGPROC                   = 24;
    // text
    public static final int    OID_TEXT                      = 25;
    // oid
    public static final int    OID_OID                       = 26;
    // tid
    public static final int    OID_TID                       = 27;
    // xid
    public static final int    OID_XID                       = 28;
    // cid
    public static final int    OID_CID                       = 29;
    // oidvector
    public static final int    OID_OIDVECTOR                 = 30;
    // json
    public static final int    OID_JSON                      = 114;
    // xml
    public static final int    OID_XML                       = 142;
    // smgr
    public static final int    OID_SMGR                      = 210;
    /**
     * Named only by their value; the run jumps from 251 to 255.
     */
    public static final int    OID_246                       = 246;
    public static final int    OID_247                       = 247;
    public static final int    OID_248                       = 248;
    public static final int    OID_249                       = 249;
    public static final int    OID_250                       = 250;
    public static final int    OID_251                       = 251;
    public static final int    OID_255                       = 255;
    // point
    public static final int    OID_POINT                     = 600;
    // lseg
    public static final int    OID_LSEG                      = 601;
    // path
    public static final int    OID_PATH                      = 602;
    // box
    public static final int    OID_BOX                       = 603;
    // polygon
    public static final int    OID_POLYGON                   = 604;
    // line
    public static final int    OID_LINE                      = 628;
    /**
     * OID_CIDR and OID_650 both hold 650, so a switch can use only one of them as a case label,
     * because Java rejects duplicate case constants.
     */
    public static final int    OID_CIDR                      = 650;
    public static final int    OID_650                       = 650;
    public static final int    OID_651                       = 651;
    // float4
    public static final int    OID_FLOAT4_700                = 700;
    // float8
    public static final int    OID_FLOAT8                    = 701;
    public static final int    OID_702                       = 702;
    public static final int    OID_703                       = 703;
    public static final int    OID_704                       = 704;
    public static final int    OID_705                       = 705;
    public static final int    OID_718                       = 718;
    public static final int    OID_719                       = 719;
    public static final int    OID_MONEY_774                 = 774;
    public static final int    OID_790                       = 790;
    public static final int    OID_791                       = 791;
    // macaddr
    public static final int    OID_MACADDR                   = 829;
    // inet
    public static final int    OID_INET                      = 869;
    // bool_array
    public static final int    OID_BOOL_ARRAY                = 1000;
    /**
     * This run continues from OID_BOOL_ARRAY at 1000 and has gaps at 1004, 1026, 1029 to 1032, and
     * 1035 to 1039.
     */
    public static final int    OID_1001                      = 1001;
    public static final int    OID_1002                      = 1002;
    public static final int    OID_1003                      = 1003;
    public static final int    OID_1005                      = 1005;
    public static final int    OID_1006                      = 1006;
    public static final int    OID_1007                      = 1007;
    public static final int    OID_1008                      = 1008;
    public static final int    OID_1009                      = 1009;
    public static final int    OID_1010                      = 1010;
    public static final int    OID_1011                      = 1011;
    public static final int    OID_1012                      = 1012;
    public static final int    OID_1013                      = 1013;
    public static final int    OID_1014                      = 1014;
    public static final int    OID_1015                      = 1015;
    public static final int    OID_1016                      = 1016;
    public static final int    OID_1017                      = 1017;
    public static final int    OID_1018                      = 1018;
    public static final int    OID_1019                      = 1019;
    public static final int    OID_1020                      = 1020;
    public static final int    OID_1021                      = 1021;
    public static final int    OID_1022                      = 1022;
    public static final int    OID_1023                      = 1023;
    public static final int    OID_1024                      = 1024;
    public static final int    OID_1025                      = 1025;
    public static final int    OID_1027                      = 1027;
    public static final int    OID_1028                      = 1028;
    public static final int    OID_1033                      = 1033;
    public static final int    OID_1034                      = 1034;
    public static final int    OID_1040                      = 1040;
    public static final int    OID_1041                      = 1041;
    public static final int    OID_1042                      = 1042;
    /**
     * Same value as OID_VARCHAR, so the two cannot both appear as case labels in one switch.
     */
    public static final int    OID_1043                      = 1043;
    // date
    public static final int    OID_DATE                      = 1082;
    // time
    public static final int    OID_TIME                      = 1083;
    // timestamp
    public static final int    OID_TIMESTAMP                 = 1114;
    /**
     * Named only by value, following OID_TIMESTAMP at 1114.
     */
    public static final int    OID_1115                      = 1115;
    public static final int    OID_1182                      = 1182;
    public static final int    OID_1183                      = 1183;
    // timestamptz
    public static final int    OID_TIMESTAMPTZ               = 1184;
    public static final int    OID_1185                      = 1185;
    // interval
    public static final int    OID_INTERVAL                  = 1186;
    public static final int    OID_1187                      = 1187;
    public static final int    OID_1231                      = 1231;
    // timetz
    public static final int    OID_TIMETZ                    = 1266;
    public static final int    OID_1270                      = 1270;
    public static final int    OID_1560                      = 1560;
    public static final int    OID_1561                      = 1561;
    public static final int    OID_1562                      = 1562;
    public static final int    OID_1563                      = 1563;
    // numeric
    public static final int    OID_NUMERIC                   = 1700;
    public static final int    OID_1790                      = 1790;

    /**
     * Eleven consecutive ints from 2201 to 2211. Because they are ints, they carry no leading
     * zeros or letters.
     */
    public static final int    SQL_STATE_2201                = 2201;
    public static final int    SQL_STATE_2202                = 2202;
    public static final int    SQL_STATE_2203                = 2203;
    public static final int    SQL_STATE_2204                = 2204;
    public static final int    SQL_STATE_2205                = 2205;
    public static final int    SQL_STATE_2206                = 2206;
    public static final int    SQL_STATE_2207                = 2207;
    public static final int    SQL_STATE_2208                = 2208;
    public static final int    SQL_STATE_2209                = 2209;
    public static final int    SQL_STATE_2210                = 2210;
    public static final int    SQL_STATE_2211                = 2211;

    /* Frequently used datatypes, listed here for convenience. */

    public static final int    OID_NUMERIC_ALIAS                    = OID_NUMERIC;
    public static final int    OID_CHAR_ALIAS                       = OID_CHAR;
    public static final int    OID_INT2_ALIAS                       = OID_INT2;
    public static final int    OID_INT4_ALIAS                       = OID_INT4;
    public static final int    OID_FLOAT4_ALIAS                     = OID_FLOAT4_700;
    public static final int    OID_FLOAT8_ALIAS                     = OID_FLOAT8;
    public static final int    OID_INT8_ALIAS                       = OID_INT8;
    public static final int    OID_TIMESTAMP_ALIAS                  = OID_TIMESTAMP;
    public static final int    OID_BYTEA_ALIAS                      = OID_BYTEA;
    public static final int    OID_TEXT_ALIAS                       = OID_TEXT;

    /**
     * Repeats the value 1043 already held by OID_1043.
     */
    public static final int OID_VARCHAR                 = 1043;
    public static final int OID_VOID                    = 2278;
    public static final int OID_UUID                    = 2950;
    public static final int OID_TXID_SNAPSHOT           = 2970; // specific to PostgreSQL
    public static final int OID_PG_LSN                  = 3220; // specific to PostgreSQL
    public static final int OID_JSONB                   = 3802; // specific to PostgreSQL
    /**
     * The range OIDs step by two from 3904 to 3912, while OID_INT8RANGE at 3926 breaks that
     * pattern.
     */
    public static final int OID_INT4RANGE               = 3904;
    public static final int OID_NUMRANGE                = 3906;
    public static final int OID_TSRANGE                 = 3908;
    public static final int OID_TSTZRANGE               = 3910;
    public static final int OID_DATERANGE               = 3912;
    public static final int OID_INT8RANGE               = 3926;
}
