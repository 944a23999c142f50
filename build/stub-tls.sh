#!/usr/bin/env bash
# Stand-in TLS of the stub servers (stubs/server): `bash build/stub-tls.sh <output.p12>` makes, if it
# is missing, a PKCS12 key store with one self-signed key "casa" whose certificate names every host
# of stubs/hosts. The server reads it (-Dcasa.stub.keystore, -Dcasa.stub.password, default
# casa-stub) and the JVM trusts it (-Djavax.net.ssl.trustStore, same file; its certificate is
# stored unencrypted, so it reads without a password too).
set -euo pipefail
out=${1:?usage: bash build/stub-tls.sh <output.p12>}
[ -f "$out" ] && exit 0
hosts=$(sed 's/#.*//' "$(dirname "$0")/../stubs/hosts" | awk '{for (i = 2; i <= NF; i++) print $i}' | sort -u)
san=$(printf 'dns:%s,' $hosts)
mkdir -p "$(dirname "$out")"
keytool -J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE -genkeypair -alias casa -keyalg RSA -keysize 2048 \
  -validity 3650 -dname "CN=video.example, O=Casa stub" -ext "SAN=${san%,}" -ext "BC=ca:false" \
  -storetype PKCS12 -keystore "$out" -storepass "${CASA_STUB_PASSWORD:-casa-stub}" -noprompt
