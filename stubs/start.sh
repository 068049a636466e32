#!/usr/bin/env bash
# Un comando para probar el ToolBox: levanta el servidor sustituto de AsisTec (stubs/AsisTecServer.java)
# en 127.0.0.1:PUERTO, apunta el ToolBox a él (serverUrl en config.properties del directorio de datos)
# y abre el ToolBox (con xvfb-run -a si no hay DISPLAY). Al cerrarse el ToolBox se detiene el servidor.
#   Uso: stubs/start.sh [PUERTO] [--data DIR] [--toolbox-jar JAR --toolbox-version X.Y.Z]
#   Otro usuario de prueba: HOME=/tmp/prueba stubs/start.sh 8787  (llega al ToolBox como -Duser.home)
set -euo pipefail
cd "$(dirname "$0")/.."
port="${1:-8787}"
[ $# -gt 0 ] && shift
jar=target/asistec-toolbox.jar
[ -f "$jar" ] || { echo "Falta $jar: compílalo primero (mvn -B package -DskipTests)." >&2; exit 1; }

java -cp "$jar" stubs/AsisTecServer.java "$port" "$@" &
server=$!
trap 'kill "$server" 2>/dev/null || true' EXIT
until (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; do
    kill -0 "$server" 2>/dev/null || { echo "El servidor sustituto no arrancó." >&2; exit 1; }
    sleep 0.3
done

# Directorio de datos del ToolBox en Linux (PlatformUtil.getAppDataDir; "-dev" con ASISTEC_ENV=dev).
env=$(tr '[:upper:]' '[:lower:]' <<< "${ASISTEC_ENV:-}")
datadir="$HOME/.config/asistec/toolbox$([ "$env" = dev ] && echo -dev || true)"
mkdir -p "$datadir"
cfg="$datadir/config.properties"
touch "$cfg"
sed -i '/^serverUrl[ =:]/d' "$cfg"
echo "serverUrl=http://127.0.0.1:$port" >> "$cfg"
echo "ToolBox apuntado a http://127.0.0.1:$port ($cfg)"

run=(java -Duser.home="$HOME" -jar "$jar")
[ -n "${DISPLAY:-}" ] || run=(xvfb-run -a "${run[@]}")
"${run[@]}"
