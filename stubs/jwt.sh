#!/usr/bin/env bash
# Stand-in for the sign-in service's JWTs: prints an HS256 token for
#   stubs/jwt.sh TENANT_UUID PROFILE_ID ROLE...
# signed with JWT_SECRET (default: the service's default jwtfilter.secret), valid for an hour.
set -euo pipefail
secret=${JWT_SECRET:-people-local-jwt-secret-of-32-bytes-or-more}
b64() { openssl base64 -A | tr '+/' '-_' | tr -d '='; }
roles=""
for role in "${@:3}"; do roles="$roles${roles:+,}\"$role\""; done
header=$(printf '{"alg":"HS256","typ":"JWT"}' | b64)
payload=$(printf '{"tenant":"%s","profile":%s,"roles":[%s],"exp":%s}' "$1" "$2" "$roles" $(($(date +%s) + 3600)) | b64)
signature=$(printf '%s.%s' "$header" "$payload" | openssl dgst -sha256 -hmac "$secret" -binary | b64)
echo "$header.$payload.$signature"
