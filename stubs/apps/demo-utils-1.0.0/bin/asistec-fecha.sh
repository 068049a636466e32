#!/bin/sh
# Utilidad compartida de ejemplo: la fecha en el formato de los reportes.
date '+%Y-%m-%d %H:%M'
