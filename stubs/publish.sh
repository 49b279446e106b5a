#!/usr/bin/env bash
# Publishes one JSON message to the control centre (topic ws_node, tag inhe-ami-ctr), as the other
# services do with their results: bash stubs/publish.sh '{"cmd":"$0105","content":{"code":"P1"}}'
cd "$(dirname "$0")"
exec java -cp "target/classes:target/lib/*" stubs.StandIn publish "$1"
