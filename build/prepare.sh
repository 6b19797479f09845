#!/bin/bash
# Unpacks the library AARs (classes into target/classes, res for aapt), makes R and the
# resource table with Debian's aapt, builds the native stand-in and the stand-in server's keystore.
set -e
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r $T/native $T/device-path
RES=(); PKGS=()
for a in $T/aars/*.aar; do
  n=$(basename "$a" .aar); d=$T/aar/$n
  mkdir -p "$d"; unzip -qo "$a" -d "$d"
  dest=$T/classes
  case $n in monitor-*|espresso-*) dest=$T/test-classes;; esac
  [ -f "$d/classes.jar" ] && { unzip -qo "$d/classes.jar" -d $dest -x 'META-INF/*' 2>/dev/null || true; }
  case $n in support-*|monitor-*|espresso-*) continue;; esac
  if [ -d "$d/res" ]; then
    sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' "$d"/res/values*/*.xml 2>/dev/null || true
    RES+=(-S "$d/res")
  fi
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
PKGS+=(butterknife)
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  --auto-add-overlay --extra-packages "$EXTRA" -I "$FRAMEWORK" -F $T/resources.ap_ -A src/main/assets
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o $T/native/libapp-properties.so stubs/native/app_properties.c
if [ ! -f $T/standin.p12 ]; then
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
    -keystore $T/standin.p12 -storepass standin -dname "CN=busapp.example" \
    -ext "SAN=dns:api.busapp.example,dns:staging.busapp.example,dns:static.busapp.example,dns:ws2.busapp.example,dns:cdn.busapp.example" >/dev/null
fi
