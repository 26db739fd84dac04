#!/bin/sh
# Starts the app on a machine without OpenResty, its status server, a master server or firewalld:
# Debian's nginx laid out as an OpenResty install, stubs/ngx_status.py on 127.0.0.1:2222,
# stubs/master.py on 127.0.0.1:$MASTER_PORT (default 9090), and the firewalld stand-ins of stubs/bin,
# then the README's start (tests skipped: ngx_status.py holds their port). Other -D settings may follow: stubs/start.sh -Dngx.admin.token=secret
set -e
cd "$(dirname "$0")/.."
command -v nginx >/dev/null || { apt-get update && apt-get install -y nginx; }
ROOT=/usr/local/openresty/nginx
if [ ! -e $ROOT/conf/nginx.conf ]; then
    mkdir -p $ROOT/conf/logs $ROOT/sbin
    cp stubs/openresty/conf/nginx.conf $ROOT/conf/
    [ -e $ROOT/sbin/nginx ] || ln -s "$(command -v nginx)" $ROOT/sbin/nginx
fi
MASTER_PORT=${MASTER_PORT:-9090}
python3 stubs/ngx_status.py $ROOT/conf/logs/access.log & STATUS=$!
python3 stubs/master.py "$MASTER_PORT" & MASTER=$!
trap 'kill $STATUS $MASTER' EXIT INT TERM
PATH="$PWD/stubs/bin:$PATH" mvn -B package cargo:run -DskipTests -Dngx.master.url="http://127.0.0.1:$MASTER_PORT/alive" "$@"
