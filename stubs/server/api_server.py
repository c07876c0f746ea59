#!/usr/bin/env python3
"""Stand-in for the app's remote API server, which can't be had here.

It serves, over HTTPS on port 443 of this machine, what the app asks of
www.server.example, www.area-utente.example and www.sviluppatore.example:
/api/iliadAPI.php (status, login, ID and password recovery, password change; its
fields come in the query or in a form body) and /api/scaricaLog.php (log upload). Every answer is computed from accounts.json
beside it; a changed password holds for as long as the server runs, and uploaded
logs are stored in uploads/. It needs only Python's standard library.
Start: python3 stubs/server/api_server.py (as root, for port 443). Stop: kill its PID.
"""
import email.parser
import email.policy
import json
import os
import ssl
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
UPLOADS = os.path.join(HERE, "uploads")
with open(os.path.join(HERE, "accounts.json"), encoding="utf-8") as f:
    ACCOUNTS = json.load(f)


def same(a, b):
    return a is not None and a.strip().casefold() == b.casefold()


def risposta(trovato, messaggio, errore):
    if trovato:
        return {"stato": "OK", "dati": {"messaggio": messaggio}}
    return {"stato": "KO", "dati": {"errore": errore}}


def api(q):
    azione = q.get("azione")
    if azione == "test":
        return {"stato": "OK"}
    if azione is None:  # login
        conto = next((a for a in ACCOUNTS if a["id"] == q.get("l") and a["password"] == q.get("p")), None)
        if conto is None:
            return risposta(False, None, "ID utente o password non corretti.")
        utente = {k: conto[k] for k in ("id", "nome", "numero", "offerta")}
        utente["nome"] = conto["nome"] + " " + conto["cognome"]
        return {"stato": "OK", "dati": {"utente": utente, "credito": conto["credito"], "traffico": conto["traffico"]}}
    if azione == "recuperaid":
        conto = next((a for a in ACCOUNTS if same(q.get("n"), a["nome"]) and same(q.get("p"), a["cognome"])
                      and same(q.get("e"), a["email"])), None)
        return risposta(conto, conto and "Il tuo ID utente è " + conto["id"] + ".",
                        "Nessun utente con questi nome, cognome ed email.")
    if azione == "recuperapwd":
        conto = next((a for a in ACCOUNTS if a["id"] == q.get("l") and same(q.get("e"), a["email"])), None)
        return risposta(conto, conto and "Abbiamo inviato la password a " + conto["email"] + ".",
                        "Nessun utente con questi ID ed email.")
    if azione == "cambiopwd":
        conto = next((a for a in ACCOUNTS if a["id"] == q.get("l") and a["password"] == q.get("p") == q.get("po")), None)
        if conto is not None and q.get("pn"):
            conto["password"] = q["pn"]
            return risposta(True, "La password è stata cambiata.", None)
        return risposta(False, None, "La vecchia password non è corretta.")
    return risposta(False, None, "Azione sconosciuta.")


def scarica_log(headers, body):
    message = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
        b"Content-Type: " + headers.get("Content-Type", "text/plain").encode() + b"\r\n\r\n" + body)
    parti = {p.get_param("name", header="content-disposition"): p for p in message.iter_parts()}
    log = parti.get("fileLog")
    if log is None or log.get_filename() is None:
        return {"status": "error", "message": "Nessun file di log ricevuto."}
    os.makedirs(UPLOADS, exist_ok=True)
    nome = "%d_%s" % (time.time_ns(), os.path.basename(log.get_filename()))
    with open(os.path.join(UPLOADS, nome), "wb") as f:
        f.write(log.get_payload(decode=True))
    android_id = parti["androidId"].get_content() if "androidId" in parti else ""
    return {"status": "success", "message": "Log di " + android_id + " ricevuti."}


class Handler(BaseHTTPRequestHandler):
    def rispondi(self):
        url = urlsplit(self.path)
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if url.path == "/api/iliadAPI.php":
            campi = url.query
            if self.headers.get_content_type() == "application/x-www-form-urlencoded":
                campi += "&" + body.decode()
            data = api({k: v[0] for k, v in parse_qs(campi, keep_blank_values=True).items()})
        elif url.path == "/api/scaricaLog.php" and self.command == "POST":
            data = scarica_log(self.headers, body)
        else:
            self.send_error(404)
            return
        out = json.dumps(data).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)

    do_GET = do_POST = rispondi


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(HERE, "cert.pem"), os.path.join(HERE, "key.pem"))
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.serve_forever()
