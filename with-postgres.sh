#!/usr/bin/env bash
# Runs a command beside a throwaway PostgreSQL that holds the Ox5 schema
# (src/main/resources/ox5-schema.sql) and the example's rows (stubs/ox5-data.sql), and stops the
# server afterwards. The command finds it through OX5_DB_URL. Usage: bash with-postgres.sh mvn -B test
set -e
cd "$(dirname "$0")"
if ! ls /usr/lib/postgresql/*/bin/initdb >/dev/null 2>&1; then
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
bin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
port=${OX5_DB_PORT:-54329}
dir=$(mktemp -d)
as_owner=()
if [ "$(id -u)" = 0 ]; then
    chown postgres "$dir"
    as_owner=(runuser -u postgres --)
fi
trap '[ -f "$dir/data/postmaster.pid" ] && "${as_owner[@]}" "$bin/pg_ctl" -s -D "$dir/data" -m fast stop; rm -rf "$dir"' EXIT
"${as_owner[@]}" "$bin/initdb" -D "$dir/data" -U postgres --auth=trust >/dev/null
"${as_owner[@]}" "$bin/pg_ctl" -s -w -D "$dir/data" -l "$dir/log" -o "-p $port -k $dir -c listen_addresses=127.0.0.1" start
"$bin/psql" -q -h 127.0.0.1 -p "$port" -U postgres -c "CREATE DATABASE ox5"
"$bin/psql" -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -p "$port" -U postgres -d ox5 -f src/main/resources/ox5-schema.sql -f stubs/ox5-data.sql
export OX5_DB_URL="jdbc:postgresql://127.0.0.1:$port/ox5?user=postgres"
"$@"
