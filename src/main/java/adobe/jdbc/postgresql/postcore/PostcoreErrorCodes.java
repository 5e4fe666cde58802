/*
 * Defines this package's numeric error codes, 7000 to 7036, each constant equal to the number in
 * its name, alongside the message handling inherited from BaseLocalMessages. The codes are handed
 * to the connection's exception helper, as ScramAuthenticator does through createException and
 * withDetails.
 */
package adobe.jdbc.postgresql.postcore;

import adobe.jdbc.postgresql.base.BaseLocalMessages;

public class PostcoreErrorCodes extends BaseLocalMessages {
  public static final int ERROR_7000 = 7000;
  public static final int ERROR_7001 = 7001;
  public static final int ERROR_7002 = 7002;
  public static final int ERROR_7003 = 7003;
  public static final int ERROR_7004 = 7004;
  public static final int ERROR_7005 = 7005;
  public static final int ERROR_7006 = 7006;
  public static final int ERROR_7007 = 7007;
  public static final int ERROR_7008 = 7008;
  public static final int ERROR_7009 = 7009;
  public static final int ERROR_7010 = 7010;
  public static final int ERROR_7011 = 7011;
  public static final int ERROR_7012 = 7012;
  public static final int ERROR_7013 = 7013;
  public static final int ERROR_7014 = 7014;
  public static final int ERROR_7015 = 7015;
  public static final int ERROR_7016 = 7016;
  public static final int ERROR_7017 = 7017;
  public static final int ERROR_7018 = 7018;
  public static final int ERROR_7019 = 7019;
  public static final int ERROR_7020 = 7020;
  public static final int ERROR_7021 = 7021;
  public static final int ERROR_7022 = 7022;
  public static final int ERROR_7023 = 7023;
  public static final int ERROR_7024 = 7024;
  public static final int ERROR_7025 = 7025;
  public static final int ERROR_7026 = 7026;
  public static final int ERROR_7027 = 7027;
  public static final int ERROR_7028 = 7028;
  public static final int ERROR_7029 = 7029;
  /**
   * Raised by ScramAuthenticator.startScram when the connection is neither standard PostgreSQL nor
   * Greenplum.
   */
  public static final int ERROR_7030 = 7030;
  public static final int ERROR_7031 = 7031;
  public static final int ERROR_7032 = 7032;
  /**
   * Raised when the SSL session yields a null server certificate for SCRAM channel binding.
   */
  public static final int ERROR_7033 = 7033;
  /**
   * Attached as detail when reading the peer certificates fails with SSLPeerUnverifiedException.
   */
  public static final int ERROR_7034 = 7034;
  public static final int ERROR_7035 = 7035;
  public static final int ERROR_7036 = 7036;
}
