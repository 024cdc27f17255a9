#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes into target/classes and
# runs Debian's aapt over the app's and the AARs' resources: the R classes (the app's and those
# the support libraries' code needs) and the resources apk that Robolectric loads. Also makes the
# stand-in servers' TLS key and the trust store the JVM uses to accept it (see stubs/hosts).
set -e
T=target
res=(-S src/main/res)
mkdir -p $T/classes $T/generated-sources/r
for f in $T/aar/*.aar; do
  d=${f%.aar}
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  [ -d "$d/res" ] && res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages android.support.design:android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat:android.support.mediacompat:android.support.transition \
  -J $T/generated-sources/r -F $T/resources.apk
if [ ! -f $T/trust.jks ]; then
  keytool -genkeypair -keystore $T/stubs.jks -storepass changeit -keypass changeit -alias stubs \
    -keyalg RSA -dname CN=stubs -validity 3650 \
    -ext SAN=dns:api.ebay.com,dns:svcs.ebay.com,dns:open.api.ebay.com,dns:signin.ebay.com,dns:www.partsbackend.example,dns:www.listing-server.example,dns:i.ebayimg.com,dns:www.ebay.com
  keytool -exportcert -keystore $T/stubs.jks -storepass changeit -alias stubs -file $T/stubs.cer
  keytool -importcert -noprompt -keystore $T/trust.jks -storepass changeit -alias stubs -file $T/stubs.cer
fi
