#!/usr/bin/env bash
# Stand-in for Redshift: a local PostgreSQL server from Debian's packages. Installs it if
# missing, starts it, and creates the login, the database and edp_cv_security_master from the
# project's DDL, as stubs/security-schema.properties names them, with the key row of
# stubs/sample-key.sql. Run from the project's root.
set -euo pipefail
prop() { sed -n "s/^$1=//p" stubs/security-schema.properties; }
user=$(prop redshift.database.username)
password=$(prop redshift.database.password)
url=$(prop redshift.db.url)
database=${url##*/}

if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
# A server killed with the last session leaves its lock files, naming a pid that may be another process's now.
pgrep -x postgres >/dev/null || rm -f /var/run/postgresql/.s.PGSQL.*.lock /var/lib/postgresql/*/main/postmaster.pid
service postgresql start >/dev/null
for i in $(seq 30); do pg_isready -q -h 127.0.0.1 && break; sleep 1; done

as_postgres() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -tAq "$@"; }
[ -n "$(as_postgres -c "SELECT 1 FROM pg_roles WHERE rolname = '$user'")" ] ||
	as_postgres -c "CREATE ROLE \"$user\" LOGIN PASSWORD '$password'"
[ -n "$(as_postgres -c "SELECT 1 FROM pg_database WHERE datname = '$database'")" ] ||
	as_postgres -c "CREATE DATABASE \"$database\" OWNER \"$user\""
PGPASSWORD=$password PGOPTIONS="-c client_min_messages=warning" psql -v ON_ERROR_STOP=1 -q -h 127.0.0.1 -U "$user" -d "$database" \
	-f src/main/resources/sql/edp_cv_security_master.sql -f stubs/sample-key.sql
