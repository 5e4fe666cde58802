/*
 * Copies settings held as address entries of a JNDI Reference onto a PostgreSqlDataSource by
 * overriding the base loader's implLoadProperties hook. Each known key is looked up by name and,
 * when present, its string content is parsed into a field or passed to a setter. Keys that are
 * absent leave the data source's current value untouched.
 */
package adobe.jdbcx.postgresql.postcore;

import adobe.jdbcx.postgresql.base.BaseDataSource;
import adobe.jdbcx.postgresql.base.BaseReferenceLoader;

import javax.naming.RefAddr;
import javax.naming.Reference;

public class PostCoreReferenceLoader extends BaseReferenceLoader {

	private static String footprint = "$Revision$";

	@Override
	protected void implLoadProperties(Reference ref, BaseDataSource ds) {

		// ds must be a PostgreSqlDataSource; the cast sits outside every try block, so a
		// ClassCastException reaches the caller.
		PostgreSqlDataSource dataSource = (PostgreSqlDataSource) ds;

		// The outer handler catches only NullPointerException, so one raised partway through skips
		// every later key without reporting anything.
		try {
			// Each of the first three keys has its own catch-all block. A missing key makes
			// ref.get return null, so getContent throws, and a non-numeric value such as "abc"
			// makes parseInt throw; either way the error is swallowed and the field keeps its old
			// value.
			try {
				String property = (String) ref.get("varcharClobThreshold").getContent();
				dataSource.m_varcharClobThreshold = Integer.parseInt(property);
			} catch (Exception e) {
			}

			try {
				String property = (String) ref.get("enablePrepareThreshold").getContent();
				dataSource.enablePrepareThreshold = Boolean.parseBoolean(property);
			} catch (Exception e) {
			}

			try {
				String property = (String) ref.get("prepareThreshold").getContent();
				dataSource.prepareThreshold = Integer.parseInt(property);
			} catch (Exception e) {
			}

			// From here on, each key is null-checked instead. A bad number such as maxVarcharSize
			// "abc" throws NumberFormatException, which the outer handler does not catch, so it
			// propagates.
			RefAddr raddr;
			if ((raddr = ref.get("TransactionErrorBehavior")) != null) {
				dataSource.m_transactionErrorBehavior = (String) raddr.getContent();
			}
			if ((raddr = ref.get("encryptionMethod")) != null) {
				dataSource.setEncryptionMethod((String) raddr.getContent());
			}
			if ((raddr = ref.get("keyStore")) != null) {
				dataSource.keyStore = (String) raddr.getContent();
			}
			if ((raddr = ref.get("keyStorePassword")) != null) {
				dataSource.keyStorePassword = (String) raddr.getContent();
			}
			if ((raddr = ref.get("keyPassword")) != null) {
				dataSource.keyPassword = (String) raddr.getContent();
			}
			if ((raddr = ref.get("trustStore")) != null) {
				dataSource.trustStore = (String) raddr.getContent();
			}
			if ((raddr = ref.get("trustStorePassword")) != null) {
				dataSource.trustStorePassword = (String) raddr.getContent();
			}
			if ((raddr = ref.get("validateServerCertificate")) != null) {
				// Boolean.parseBoolean gives true only for "true" in any letter case; "yes" or "1"
				// give false.
				dataSource.validateServerCertificate = Boolean.parseBoolean((String) raddr.getContent());
			}
			if ((raddr = ref.get("hostNameInCertificate")) != null) {
				dataSource.hostNameInCertificate = (String) raddr.getContent();
			}
			if ((raddr = ref.get("supportsCatalogs")) != null) {
				dataSource.supportsCatalogs = Boolean.parseBoolean((String) raddr.getContent());
			}
			if ((raddr = ref.get("extendedColumnMetaData")) != null) {
				dataSource.extendedColumnMetaData = Boolean.parseBoolean((String) raddr.getContent());
			}
			if ((raddr = ref.get("fetchTWFSasTime")) != null) {
				dataSource.fetchTWFSasTime = Boolean.parseBoolean((String) raddr.getContent());
			}
			
			if ((raddr = ref.get("maxVarcharSize")) != null) {
				dataSource.maxVarcharSize = Integer.parseInt((String) raddr.getContent());
			}
			if ((raddr = ref.get("maxLongVarcharSize")) != null) {
				dataSource.maxLongVarcharSize = Integer.parseInt((String) raddr.getContent());
			}

			if ((raddr = ref.get("maxNumericPrecision")) != null) {
				dataSource.maxNumericPrecision = Integer.parseInt((String) raddr.getContent());
			}

			if ((raddr = ref.get("maxNumericScale")) != null) {
				dataSource.maxNumericScale = Integer.parseInt((String) raddr.getContent());
			}

			if ((raddr = ref.get("batchMechanism")) != null) {
				dataSource.setBatchMechanism((String) raddr.getContent());
			}

			if ((raddr = ref.get("authenticationMethod")) != null) {
				dataSource.setAuthenticationMethod((String) raddr.getContent());
			}

			if ((raddr = ref.get("callEscapeBehavior")) != null) {
				dataSource.callEscapeBehavior = (String) raddr.getContent();
			}
			
		} catch (NullPointerException e) {
		}

	}

}
