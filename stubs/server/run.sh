#!/bin/bash
# Starts the stand-in mailbox server on https://localhost:8443: makes its keys, compiles it into
# target/server-classes and runs it. Java options go through, e.g. run.sh -Dserver.port=9443
set -e
cd "$(dirname "$0")/../.."
bash stubs/server/keys.sh
mkdir -p target/server-classes
javac -nowarn -d target/server-classes stubs/server/src/mailboxserver/*.java
exec java -Djava.awt.headless=true "$@" -cp target/server-classes mailboxserver.MailboxServer
