#!/usr/bin/env bash
# The one test command: installs and starts what the tests need (PostgreSQL, MariaDB, sudo),
# then builds every module and runs all tests.
set -euo pipefail
cd "$(dirname "$0")"

missing=()
command -v pg_ctlcluster >/dev/null || missing+=(postgresql)
command -v mariadbd >/dev/null || missing+=(mariadb-server)
command -v sudo >/dev/null || missing+=(sudo)
if ((${#missing[@]})); then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}"
fi

# PostgreSQL: the first cluster, a user and a database for the tests
cluster=$(pg_lsclusters -h | head -n 1)
if [[ -z $cluster ]]; then
	pg_createcluster 15 main
	cluster=$(pg_lsclusters -h | head -n 1)
fi
read -r pgversion pgname _ <<<"$cluster"
pg_ctlcluster "$pgversion" "$pgname" start 2>/dev/null || true
su postgres -c "psql -qtc \"select 1 from pg_roles where rolname='security'\"" | grep -q 1 ||
	su postgres -c "psql -qc \"create user security with password 'security'\""
su postgres -c "psql -qtc \"select 1 from pg_database where datname='security'\"" | grep -q 1 ||
	su postgres -c "psql -qc 'create database security owner security'"

# MariaDB: started in the background when it does not answer
if ! mariadb-admin ping >/dev/null 2>&1; then
	mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
	(mariadbd --user=mysql >/tmp/mariadb.log 2>&1 &)
	for _ in $(seq 1 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -e "create database if not exists security; create user if not exists 'security'@'localhost' identified by 'security'; grant all on security.* to 'security'@'localhost';"

mvn -B install
