#!/usr/bin/env bash
# Starts a throwaway PostgreSQL 15 on 127.0.0.1 for the tests, runs the given command with the
# server's settings in its environment (PGTEST_*), then stops the server and deletes its files.
#   scripts/test-db.sh mvn -B test
# Installs Debian's postgresql package when initdb is absent. The cluster has a database, a
# superuser (scram-sha-256), a user for each of the password methods password and md5, TLS on with
# a certificate made here, and max_prepared_transactions above 0 for XA.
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

DIR=$(mktemp -d /tmp/pgtest.XXXXXX)
export PGTEST_SSL_CERT=$DIR/server.crt
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
[ "$(id -u)" = 0 ] && chown postgres "$DIR"
stop() {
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
CONF
cat > "$DIR/data/pg_hba.conf" <<HBA
local all all trust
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
SET password_encryption = 'md5';
CREATE USER $PGTEST_MD5_USER PASSWORD '$PGTEST_MD5_PASSWORD';
CREATE DATABASE $PGTEST_DATABASE OWNER $PGTEST_USER;
GRANT ALL ON DATABASE $PGTEST_DATABASE TO PUBLIC;
SQL
psql_su -d "$PGTEST_DATABASE" -c "GRANT ALL ON SCHEMA public TO PUBLIC"

"$@"
