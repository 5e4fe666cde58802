#!/usr/bin/env bash
# Starts a throwaway PostgreSQL 15 on 127.0.0.1 for the tests, runs the given command with the
# server's settings in its environment (PGTEST_*), then stops the server and deletes its files.
#   scripts/test-db.sh mvn -B test
# Installs Debian's postgresql package when initdb is absent. The cluster has a database, a
# superuser (scram-sha-256), a user for each of the password methods password and md5, TLS on with
# a certificate made here, and max_prepared_transactions above 0 for XA.
# Kerberos: Debian's krb5-kdc (with krb5-admin-server for kadmin.local; both installed when absent)
# serves a throwaway realm on a port of its own; the server reads its keytab and a user logs in with
# gss (PGTEST_KRB5_*: the client's krb5.conf, a JAAS file whose entry logs in from the user's keytab,
# the service principal). Members of the role PGTEST_TOKEN_ROLE log in with the password method
# (tokens sent as passwords).
set -euo pipefail

PGBIN=$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1 || true)
if [ -z "$PGBIN" ] || [ ! -x "$PGBIN/initdb" ]; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
  PGBIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
fi

export PGTEST_HOST=127.0.0.1
export PGTEST_PORT=${PGTEST_PORT:-55432}
export PGTEST_DATABASE=jdbctest
export PGTEST_USER=jdbc_admin PGTEST_PASSWORD=admin-Secret1
export PGTEST_MD5_USER=jdbc_md5 PGTEST_MD5_PASSWORD=md5-Secret1
export PGTEST_PW_USER=jdbc_plain PGTEST_PW_PASSWORD=plain-Secret1
export PGTEST_TOKEN_ROLE=jdbc_token
export PGTEST_KRB5_USER=jdbc_krb PGTEST_KRB5_REALM=PGTEST.LOCAL PGTEST_KRB5_LOGIN=pgtest
export PGTEST_KRB5_SPN=postgres/127.0.0.1@$PGTEST_KRB5_REALM
KDC_PORT=${PGTEST_KDC_PORT:-$((PGTEST_PORT + 100))}
if [ ! -x /usr/sbin/krb5kdc ] || [ ! -x /usr/sbin/kadmin.local ]; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q krb5-kdc krb5-admin-server
fi

DIR=$(mktemp -d /tmp/pgtest.XXXXXX)
export PGTEST_SSL_CERT=$DIR/server.crt
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
[ "$(id -u)" = 0 ] && chown postgres "$DIR"
stop() {
  [ -f "$DIR/krb5/kdc.pid" ] && kill "$(cat "$DIR/krb5/kdc.pid")" 2>/dev/null || true
  as_pg "$PGBIN/pg_ctl" -D "$DIR/data" -m immediate stop >/dev/null 2>&1 || true
  rm -rf "$DIR"
}
trap stop EXIT

as_pg "$PGBIN/initdb" -D "$DIR/data" -U postgres --auth=trust -E UTF8 --locale=C.UTF-8 >/dev/null
openssl req -new -x509 -days 2 -nodes -subj "/CN=localhost" \
  -addext "subjectAltName=DNS:localhost,IP:127.0.0.1" \
  -keyout "$DIR/server.key" -out "$DIR/server.crt" >/dev/null 2>&1
chmod 600 "$DIR/server.key"; chmod 644 "$DIR/server.crt"
[ "$(id -u)" = 0 ] && chown postgres "$DIR/server.key" "$DIR/server.crt"

cat >> "$DIR/data/postgresql.conf" <<CONF
listen_addresses = '127.0.0.1'
port = $PGTEST_PORT
unix_socket_directories = '$DIR'
ssl = on
ssl_cert_file = '$DIR/server.crt'
ssl_key_file = '$DIR/server.key'
max_prepared_transactions = 10
krb_server_keyfile = '$DIR/krb5/server.keytab'
CONF

KRB=$DIR/krb5; mkdir "$KRB"
export KRB5_CONFIG=$KRB/krb5.conf KRB5_KDC_PROFILE=$KRB/kdc.conf PGTEST_KRB5_CONF=$KRB/krb5.conf
export PGTEST_KRB5_JAAS=$KRB/jaas.conf
cat > "$KRB/krb5.conf" <<KRB5
[libdefaults]
  default_realm = $PGTEST_KRB5_REALM
  dns_lookup_kdc = false
  dns_lookup_realm = false
  dns_canonicalize_hostname = false
  rdns = false
  udp_preference_limit = 1
[realms]
  $PGTEST_KRB5_REALM = {
    kdc = 127.0.0.1:$KDC_PORT
  }
KRB5
cat > "$KRB/kdc.conf" <<KDC
[realms]
  $PGTEST_KRB5_REALM = {
    kdc_listen = 127.0.0.1:$KDC_PORT
    kdc_tcp_listen = 127.0.0.1:$KDC_PORT
    database_name = $KRB/principal
    key_stash_file = $KRB/stash
    supported_enctypes = aes256-cts-hmac-sha1-96:normal aes128-cts-hmac-sha1-96:normal
  }
[logging]
  kdc = FILE:$KRB/kdc.log
KDC
cat > "$KRB/jaas.conf" <<JAAS
$PGTEST_KRB5_LOGIN {
  com.sun.security.auth.module.Krb5LoginModule required useKeyTab=true keyTab="$KRB/client.keytab"
  principal="$PGTEST_KRB5_USER@$PGTEST_KRB5_REALM" storeKey=false doNotPrompt=true;
};
JAAS
kdb5_util create -s -r "$PGTEST_KRB5_REALM" -P "$(openssl rand -hex 16)" >/dev/null
for p in postgres/127.0.0.1 postgres/localhost "$PGTEST_KRB5_USER"; do
  kadmin.local -q "addprinc -randkey -clearpolicy $p" >/dev/null
done
kadmin.local -q "ktadd -k $KRB/server.keytab postgres/127.0.0.1 postgres/localhost" >/dev/null
kadmin.local -q "ktadd -k $KRB/client.keytab $PGTEST_KRB5_USER" >/dev/null
[ "$(id -u)" = 0 ] && chown -R postgres "$KRB"
krb5kdc -P "$KRB/kdc.pid"

cat > "$DIR/data/pg_hba.conf" <<HBA
local all all trust
host all $PGTEST_KRB5_USER 127.0.0.1/32 gss include_realm=0 krb_realm=$PGTEST_KRB5_REALM
host all +$PGTEST_TOKEN_ROLE 127.0.0.1/32 password
host all $PGTEST_PW_USER 127.0.0.1/32 password
host all $PGTEST_MD5_USER 127.0.0.1/32 md5
host all all 127.0.0.1/32 scram-sha-256
HBA

as_pg "$PGBIN/pg_ctl" -D "$DIR/data" -l "$DIR/server.log" -w start >/dev/null
psql_su() { as_pg "$PGBIN/psql" -h "$DIR" -p "$PGTEST_PORT" -U postgres -v ON_ERROR_STOP=1 -q "$@"; }
psql_su -d postgres <<SQL
SET password_encryption = 'scram-sha-256';
CREATE USER $PGTEST_USER SUPERUSER PASSWORD '$PGTEST_PASSWORD';
CREATE USER $PGTEST_PW_USER PASSWORD '$PGTEST_PW_PASSWORD';
CREATE ROLE $PGTEST_TOKEN_ROLE;
CREATE USER $PGTEST_KRB5_USER;
SET password_encryption = 'md5';
CREATE USER $PGTEST_MD5_USER PASSWORD '$PGTEST_MD5_PASSWORD';
CREATE DATABASE $PGTEST_DATABASE OWNER $PGTEST_USER;
GRANT ALL ON DATABASE $PGTEST_DATABASE TO PUBLIC;
SQL
psql_su -d "$PGTEST_DATABASE" -c "GRANT ALL ON SCHEMA public TO PUBLIC"

"$@"
