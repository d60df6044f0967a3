#!/bin/bash
# Carga un archivo de notificaciones. Uso: MXGES_CARGA_NOTIFICACIONES.sh APP_ORIGEN NOMBRE_ARCHIVO
# Las rutas son relativas a la carpeta de este script y se pueden cambiar desde el ambiente.
cd "$(dirname "$0")" || exit 1
CONFIG=${CONFIG:-config/MXGES_CARGA_NOTIFICACIONES.properties}
DIR_ENTRADA=${DIR_ENTRADA:-entrada}
DIR_PROCESADOS=${DIR_PROCESADOS:-procesados}
DIR_LOG=${DIR_LOG:-log}
JAR=${JAR:-target/carga-notificaciones.jar}

APP_ORIGEN=$1
shift
exec java -jar "$JAR" "$CONFIG" "$DIR_ENTRADA/$APP_ORIGEN" "$DIR_PROCESADOS" "$DIR_LOG" "$@"
