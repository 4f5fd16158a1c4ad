#!/usr/bin/env bash
# Builds elsaLin and runs its tests. Installs MariaDB from Debian's packages when it is missing,
# starts it, and creates the databases and the user that the settings name, then runs Maven.
set -e
cd "$(dirname "$0")"

if [ ! -x /usr/sbin/mariadbd ]; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
mariadb-admin ping >/dev/null 2>&1 || service mariadb start

# For the user's and the tests' settings: the database, user and password that databaseURL names.
for settings in elsaLin.properties src/test/resources/elsaLin.properties; do
  url=$(sed -n 's/^databaseURL=//p' "$settings")
  database=$(echo "$url" | sed 's#^[^/]*//[^/]*/##; s#?.*##')
  user=$(echo "$url" | sed -n 's/.*[?&]user=\([^&]*\).*/\1/p')
  password=$(echo "$url" | sed -n 's/.*[?&]password=\([^&]*\).*/\1/p')
  mariadb -u root <<SQL
CREATE DATABASE IF NOT EXISTS \`$database\`;
CREATE USER IF NOT EXISTS '$user'@'localhost' IDENTIFIED BY '$password';
GRANT ALL ON \`$database\`.* TO '$user'@'localhost';
SQL
done

mvn -B package
