#!/bin/sh
# Reportes de ejemplo: usa la utilidad compartida demo-utils, instalada antes que esta app.
util="$(dirname "$0")/../demo-utils/bin/asistec-fecha.sh"
echo "Reporte generado el $(sh "$util" 2>/dev/null || echo '(falta demo-utils)')"
