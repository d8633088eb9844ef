#!/usr/bin/env bash
# Starts the test servers on loopback: MariaDB (binary log in ROW format) and PostgreSQL 15,
# each with the user test / password test that may create databases.
set -eu
if ! mysqladmin -uroot ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  [ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql >/dev/null
  (mariadbd --user=mysql --bind-address=127.0.0.1 --port=3306 --log-bin=mysql-bin --binlog-format=ROW \
     --server-id=1 --log-basename=ci >/tmp/mariadb.log 2>&1 &)
  for i in $(seq 60); do mysqladmin -uroot ping >/dev/null 2>&1 && break; sleep 1; done
fi
mysql -uroot -e "CREATE USER IF NOT EXISTS 'test'@'%' IDENTIFIED BY 'test'; CREATE USER IF NOT EXISTS 'test'@'localhost' IDENTIFIED BY 'test';
  GRANT ALL ON *.* TO 'test'@'%' WITH GRANT OPTION; GRANT ALL ON *.* TO 'test'@'localhost' WITH GRANT OPTION; FLUSH PRIVILEGES;"
pg_ctlcluster 15 main status >/dev/null 2>&1 || pg_ctlcluster 15 main start
su postgres -c "psql -qc \"DO \\\$\\\$BEGIN IF NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname='test') THEN CREATE ROLE test LOGIN SUPERUSER PASSWORD 'test'; END IF; END\\\$\\\$;\""
