#!/usr/bin/env bash
# Starts the web chat and chat service stand-ins (chat_server.py) and the program against them.
# Ctrl-C ends the session, Firefox and the stand-ins. PORT sets the stand-ins' port (8080).
cd "$(dirname "$0")" || exit 1
PORT=${PORT:-8080}
mvn -q -f ../pom.xml -DskipTests package || exit 1
python3 chat_server.py "$PORT" &
trap 'kill $!' EXIT
java -Dzalo.url="http://127.0.0.1:$PORT/" -Dservice.url="http://127.0.0.1:$PORT/query" \
    -cp "../target/classes:../target/dependency/*" helper.Main
