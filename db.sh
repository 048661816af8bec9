#!/usr/bin/env bash
# Installs (when missing) and starts MariaDB, then creates the application's database and user.
# Run as root: bash db.sh
set -e
if ! command -v mariadbd >/dev/null 2>&1 && [ ! -x /usr/sbin/mariadbd ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
# the code asks JDBC metadata for upper-case table names
if ! grep -qs '^lower_case_table_names' /etc/mysql/mariadb.conf.d/99-security.cnf; then
  printf '[mysqld]\nlower_case_table_names=1\n' > /etc/mysql/mariadb.conf.d/99-security.cnf
  service mariadb restart >/dev/null
fi
service mariadb status >/dev/null || service mariadb start >/dev/null
mariadb -u root <<'SQL'
CREATE DATABASE IF NOT EXISTS security DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'security'@'localhost' IDENTIFIED BY 'security';
GRANT ALL PRIVILEGES ON security.* TO 'security'@'localhost';
FLUSH PRIVILEGES;
SQL
