mkdir -p "$1"; echo "127.0.0.1 localhost webapp.example widget-api.example assets.example $(hostname)" > "$1/hosts"
