#!/usr/bin/env python3
"""Stand-in for the carrier's billing server that OrderCanvas calls (no real server here).

OrderCanvas sends GET http://10.0.0.172:80/bizcontrol/OrderSingleGame?sender=..&cpId=..
(and a second request to the same path on the service's own host). Run the emulator's JVM with
-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port> so both come here as proxy requests;
nothing is forwarded. Every request, whatever its path, is answered "status=115\r\n" (not
ordered), which OrderCanvas reads between "status=" and "\r" and shows as unpaid.
The answer is fixed: this stand-in never answers paid.

Usage: python3 stubs/billing_server.py [port]   (default 8088, listens on 127.0.0.1)
"""
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

BODY = b"status=115\r\n"


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.send_response(200)
        self.send_header("Content-Type", "text/plain")
        self.send_header("Content-Length", str(len(BODY)))
        self.end_headers()
        try:
            self.wfile.write(BODY)
        except (BrokenPipeError, ConnectionResetError):
            pass  # OrderCanvas closes its second request once the first is answered


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8088
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()


if __name__ == "__main__":
    main()
