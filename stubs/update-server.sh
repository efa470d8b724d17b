#!/usr/bin/env bash
# Stand-in for the update server (https://updates.example), which can't be had here: python3's http.server
# serves the files under stubs/update-server/ at the paths FileDownloadClient asks for.
# Usage: bash stubs/update-server.sh [port]    (8000 by default)
exec python3 -m http.server "${1:-8000}" --bind localhost --directory "$(dirname "$0")/update-server"
