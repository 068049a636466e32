#!/bin/sh
# Lanzador de Demo AsisTec: el programa corre desde su fuente (java Archivo.java).
cd "$(dirname "$0")" && exec java "$(pwd)/Demo.java" 1.0.0
