#!/usr/bin/env bash
# Starts what the app and its tests need, each only if it is not already up, and waits until each answers:
#   HBase (the real server, standalone, hbase/pom.xml), ZooKeeper on localhost:2181
#   stubs/ApnsGateway.java   stand-in for Apple's push gateway, TLS on 127.0.0.1:2195
#   stubs/BaiduGeocoder.java stand-in for Baidu's reverse-geocoding API, HTTP on 127.0.0.1:80
# Run as root: it points the gateway's and the API's host names at this machine in /etc/hosts and
# adds the gateway's certificate to the JVM's trusted certificates. Logs go to logs/.
set -e
cd "$(dirname "$0")"
mkdir -p logs
PASSWORD=CERT_PASSWORD_PLACEHOLDER   # the password Push.java gives for iosclient.p12

up() { (echo > "/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_for() { # name, command
	for i in $(seq 1 120); do
		if eval "$2"; then echo "$1 is up"; return 0; fi
		sleep 1
	done
	echo "$1 did not come up; see logs/" >&2
	return 1
}

for host in gateway.sandbox.push.apple.com api.map.baidu.com; do
	grep -q "[[:space:]]$host\$" /etc/hosts || echo "127.0.0.1 $host" >> /etc/hosts
done

# the client certificate that Push.java loads
if [ ! -f iosclient.p12 ]; then
	keytool -genkeypair -alias iosclient -keyalg RSA -keysize 2048 -validity 3650 -dname CN=iosclient \
		-storetype PKCS12 -keystore iosclient.p12 -storepass "$PASSWORD"
fi

if ! up 2181; then
	nohup mvn -q -B -f hbase/pom.xml exec:exec > logs/hbase.log 2>&1 &
fi
if ! up 2195; then
	# the gateway's own key; the JVM trusts the certificate of the gateway that runs
	if [ ! -f stubs/gateway.p12 ]; then
		keytool -genkeypair -alias gateway -keyalg RSA -keysize 2048 -validity 3650 -dname CN=gateway.sandbox.push.apple.com \
			-ext san=dns:gateway.sandbox.push.apple.com -storetype PKCS12 -keystore stubs/gateway.p12 -storepass "$PASSWORD"
	fi
	keytool -delete -cacerts -alias apns-gateway-stand-in -storepass changeit > /dev/null 2>&1 || true
	keytool -exportcert -rfc -alias gateway -keystore stubs/gateway.p12 -storepass "$PASSWORD" \
		| keytool -importcert -noprompt -cacerts -alias apns-gateway-stand-in -storepass changeit
	nohup java stubs/ApnsGateway.java stubs/gateway.p12 "$PASSWORD" > logs/apns-gateway.log 2>&1 &
fi
if ! up 80; then
	nohup java stubs/BaiduGeocoder.java > logs/baidu-geocoder.log 2>&1 &
fi

[ -f hbase/target/classpath.txt ] || mvn -q -B -f hbase/pom.xml dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
wait_for HBase 'java -cp "$(cat hbase/target/classpath.txt)" hbase/Ping.java > /dev/null 2>&1'
wait_for "APNs gateway stand-in" 'up 2195'
wait_for "Baidu geocoder stand-in" 'curl -sf "http://api.map.baidu.com/geocoder/v2/?location=39.9,116.3&output=json" > /dev/null'
