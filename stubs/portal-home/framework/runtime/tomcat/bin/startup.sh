#!/bin/sh
# Stand-in for the portal's web server (Tomcat): starts a plain background process in its place
# and writes its process id to $CATALINA_PID, as Tomcat's startup.sh does.
mkdir -p "$(dirname "$CATALINA_PID")"
nohup sleep 2147483647 >/dev/null 2>&1 &
echo $! > "$CATALINA_PID"
