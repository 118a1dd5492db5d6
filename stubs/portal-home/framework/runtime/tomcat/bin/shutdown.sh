#!/bin/sh
# Stand-in for the portal's web server (Tomcat): stops the process that startup.sh started.
[ -f "$CATALINA_PID" ] && kill "$(cat "$CATALINA_PID")"
rm -f "$CATALINA_PID"
