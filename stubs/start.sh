#!/usr/bin/env bash
# Brings up what the control centre and its tests need on this machine, each only where it is not
# running yet, so running it again does no harm: MariaDB (database ctr) and Redis, the real
# RocketMQ name server and broker (stubs/Broker.java), the stand-in for the other services
# (stubs/StandIn.java, HTTP on 127.0.0.1:18080) and an FTP server on 127.0.0.1:2121
# (user ami, password ami, folders scan/ and process/). Logs and data go to stubs/run/. The tests
# read the stand-in's log and the FTP folders of this checkout, so a stand-in or FTP server started
# from another checkout is replaced.
set -euo pipefail
cd "$(dirname "$0")"
RUN=$PWD/run
mkdir -p "$RUN/ftp/scan" "$RUN/ftp/process"

up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
down() { pkill -f "$1" || true; for _ in $(seq 1 30); do up "$2" || return 0; sleep 1; done; }
mine() { [ -f "$RUN/$1.pid" ] && kill -0 "$(cat "$RUN/$1.pid")" 2>/dev/null; }
wait_for() { for _ in $(seq 1 180); do up "$1" && return 0; sleep 1; done; echo "port $1 did not open" >&2; exit 1; }
install() { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "$@" >/dev/null; }

if ! up 3306; then
  [ -x /usr/sbin/mariadbd ] || install mariadb-server
  start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd
  wait_for 3306
fi
mariadb -uroot -e 'CREATE DATABASE IF NOT EXISTS ctr'

if ! up 6379; then
  command -v redis-server >/dev/null || install redis-server
  redis-server --daemonize yes --bind 127.0.0.1 --port 6379 --save "" --appendonly no
  wait_for 6379
fi

mvn -B -q package dependency:copy-dependencies -DoutputDirectory=target/lib
CP="target/classes:target/lib/*"

if ! up 10911; then
  nohup java -Xmx512m --add-opens java.base/java.nio=ALL-UNNAMED --add-opens java.base/sun.nio.ch=ALL-UNNAMED \
    --add-exports java.base/jdk.internal.ref=ALL-UNNAMED \
    -cp "$CP" stubs.Broker "$RUN/rocketmq" > "$RUN/broker.log" 2>&1 &
  wait_for 9876
  wait_for 10911
  for _ in $(seq 1 60); do grep -q READY "$RUN/broker.log" && break; sleep 1; done
fi

if ! mine standin; then
  down "stubs.StandIn serve" 18080
  nohup java -Xmx256m -cp "$CP" stubs.StandIn serve > "$RUN/standin.log" 2>&1 &
  echo $! > "$RUN/standin.pid"
  wait_for 18080
fi

if ! mine ftp; then
  /usr/bin/python3 -c 'import pyftpdlib' 2>/dev/null || install python3-pyftpdlib
  down "pyftpdlib -i 127.0.0.1 -p 2121" 2121
  nohup /usr/bin/python3 -m pyftpdlib -i 127.0.0.1 -p 2121 -u ami -P ami -w -d "$RUN/ftp" > "$RUN/ftp.log" 2>&1 &
  echo $! > "$RUN/ftp.pid"
  wait_for 2121
fi
echo "MariaDB, Redis, broker, stand-in (log: stubs/run/standin.log) and FTP are up."
