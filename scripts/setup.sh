#!/usr/bin/env bash
# Prepares this machine for the server (run as root, non-interactive, safe to run again):
# installs and starts PostgreSQL, trusts loopback connections, creates the roles and the
# databases wikid and openid, installs /etc/WiKID/* from conf/, makes /opt/WiKID/{conf,private,log}
# with the key and trust stores, then builds the project and runs MigrateDB.
# Extra Maven arguments may be given in MVN_ARGS (e.g. MVN_ARGS=-DbuildDir=/tmp/build).
set -euo pipefail
cd "$(dirname "$0")/.."

# --- PostgreSQL -------------------------------------------------------------------------------
# the server binary decides: a machine may hold the client alone
if ! command -v pg_ctlcluster >/dev/null || ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
if [ -z "$(pg_lsclusters -h)" ]; then
    pg_createcluster "$(basename "$(dirname "$(dirname "$(ls /usr/lib/postgresql/*/bin/postgres | sort -V | tail -1)")")")" main
fi
read -r PGVER PGCLUSTER _ < <(pg_lsclusters -h | head -1)
HBA=/etc/postgresql/$PGVER/$PGCLUSTER/pg_hba.conf
# trust loopback: the code connects with empty or fixed passwords
sed -i -E 's#^(host\s+all\s+all\s+(127\.0\.0\.1/32|::1/128)\s+)\S+\s*$#\1trust#' "$HBA"
if pg_lsclusters -h | awk -v v="$PGVER" -v c="$PGCLUSTER" '$1==v && $2==c && $4=="online" {f=1} END {exit !f}'; then
    pg_ctlcluster "$PGVER" "$PGCLUSTER" reload
else
    pg_ctlcluster "$PGVER" "$PGCLUSTER" start
fi
for i in $(seq 30); do pg_isready -q -h localhost -p 5432 && break; sleep 1; done

psql_pg() { PGOPTIONS='--client-min-messages=warning' runuser -u postgres -- psql -v ON_ERROR_STOP=1 -q -X "$@"; }
psql_pg -d postgres <<'SQL'
DO $$
BEGIN
    IF NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'wikidadmin') THEN
        CREATE ROLE wikidadmin LOGIN;
    END IF;
    IF NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'wikidradserver') THEN
        CREATE ROLE wikidradserver LOGIN;
    END IF;
END $$;
ALTER ROLE wikidadmin LOGIN CREATEDB PASSWORD '<db-password>';
SQL
for db in wikid:wikidadmin openid:postgres; do
    name=${db%%:*} owner=${db##*:}
    if [ -z "$(psql_pg -d postgres -tA -c "SELECT 1 FROM pg_database WHERE datname = '$name'")" ]; then
        psql_pg -d postgres -c "CREATE DATABASE $name OWNER $owner"
    fi
done
# the openid database as OPUserLogin uses it
psql_pg -d openid <<'SQL'
CREATE TABLE IF NOT EXISTS users (
    id_users serial PRIMARY KEY,
    openid varchar(255) NOT NULL,
    domain_code varchar(64) NOT NULL
);
CREATE TABLE IF NOT EXISTS openid_consumers (
    id_openid_consumers serial PRIMARY KEY,
    openid_realm varchar(255),
    id_users integer REFERENCES users (id_users),
    openid_return_to varchar(255),
    local_timestamp bigint,
    result boolean
);
SQL

# --- configuration files and key stores --------------------------------------------------------
install -d /etc/WiKID /opt/WiKID/conf /opt/WiKID/private /opt/WiKID/log
find conf -maxdepth 1 -type f -exec install -m 644 {} /etc/WiKID/ \;
P12=/opt/WiKID/private/localhost.p12
CASTORE=/opt/WiKID/private/CACertStore
if [ ! -f "$P12" ]; then
    keytool -genkeypair -noprompt -alias localhost -keyalg RSA -keysize 2048 -validity 3650 \
        -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 \
        -storetype PKCS12 -keystore "$P12" -storepass passphrase -keypass passphrase
    rm -f "$CASTORE"
fi
if [ ! -f "$CASTORE" ]; then
    keytool -exportcert -rfc -alias localhost -keystore "$P12" -storepass passphrase -file /opt/WiKID/private/localhost.pem
    keytool -importcert -noprompt -alias localhost -file /opt/WiKID/private/localhost.pem \
        -keystore "$CASTORE" -storepass '<truststore-password>'
fi

# --- schema -------------------------------------------------------------------------------------
mvn -B -q ${MVN_ARGS:-} compile exec:java -Dexec.mainClass=com.belnovia.db.MigrateDB
