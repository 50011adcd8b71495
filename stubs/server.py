#!/usr/bin/env python3
"""Stand-in server for the services Sismo calls, for local runs and tests.

It stands for, on one port and under distinct path prefixes:
  /ingv        INGV's FDSN event service (fdsnws-event, geojson)            -> dati/ClienteIngv.kt
  /meteo       MET Norway's locationforecast 2.0 "compact"                  -> meteo/ClienteMeteo.kt
  /bacheca     the board service (community messages per comune and lane)   -> bacheca/ClienteBacheca.kt
  /comunicati  the official bulletins service                               -> comunicati/ClienteComunicati.kt
  /gestore     the operator messages service                                -> gestore/ClienteGestore.kt
  /iscrizioni  the alert subscription service                               -> iscrizione/ClienteIscrizione.kt
  /scuotimento the shake-map service                                        -> dati/MappaScuotimento.kt

None of this is real data: it is a small illustrative set kept in editable JSON files
(stubs/data/), with times that may be given relative to the moment the server starts
("ore_fa": 30 = thirty hours before start). State written by the clients (board messages,
likes, reports, subscriptions) lives in memory only and is lost when the server stops.

Usage: python3 stubs/server.py [--port N] [--host 127.0.0.1] [--data DIR]
  --port 0 picks a free port; the first stdout line is always "PORT <n>".
Only Python 3's standard library is used.
"""

import argparse
import email.utils
import hashlib
import json
import math
import os
import random
import secrets
import sys
import threading
import time
import uuid
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

ORA_MS = 3_600_000
GIORNO_MS = 24 * ORA_MS


# ----------------------------------------------------------------- times

def adesso_ms():
    return int(time.time() * 1000)


def leggi_iso(testo):
    """ISO 8601 (with or without Z / fraction) -> epoch ms, UTC. None if unreadable."""
    if not isinstance(testo, str) or not testo.strip():
        return None
    t = testo.strip()
    if t.endswith("Z") or t.endswith("z"):
        t = t[:-1] + "+00:00"
    try:
        d = datetime.fromisoformat(t)
    except ValueError:
        # fromisoformat of older Pythons wants 3 or 6 fraction digits
        try:
            base, _, resto = t.partition(".")
            cifre = "".join(c for c in resto if c.isdigit())
            fuso = resto[len(cifre):]
            d = datetime.fromisoformat(base + "." + (cifre + "000000")[:6] + fuso)
        except ValueError:
            return None
    if d.tzinfo is None:
        d = d.replace(tzinfo=timezone.utc)
    return int(d.timestamp() * 1000)


def iso_z(ms):
    """Epoch ms -> '2026-05-17T10:00:00Z' (what Instant.parse reads)."""
    return datetime.fromtimestamp(ms / 1000, timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


def iso_fdsn(ms):
    """Epoch ms -> '2025-09-26T19:33:46.440000' (UTC, no zone), as INGV writes it."""
    return datetime.fromtimestamp(ms / 1000, timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.%f")


def data_http(ms):
    return email.utils.formatdate(ms / 1000, usegmt=True)


def istante_da(obj, nome, avvio_ms, predefinito=None):
    """Reads a time given as obj[nome] (ISO) or obj[nome+'_ore_fa' / '_giorni_fa' /
    '_minuti_fa' / '_tra_ore'] relative to the server start."""
    if nome in obj:
        v = leggi_iso(obj[nome])
        if v is None:
            raise ValueError("tempo illeggibile in %r: %r" % (nome, obj[nome]))
        return v
    for suffisso, fattore in (("_minuti_fa", -60_000), ("_ore_fa", -ORA_MS),
                              ("_giorni_fa", -GIORNO_MS), ("_tra_ore", ORA_MS),
                              ("_tra_giorni", GIORNO_MS)):
        if nome + suffisso in obj:
            return avvio_ms + int(float(obj[nome + suffisso]) * fattore)
    return predefinito


def distanza_km(lat1, lon1, lat2, lon2):
    """Great-circle distance (haversine, mean Earth radius)."""
    p1, p2 = math.radians(lat1), math.radians(lat2)
    dp, dl = p2 - p1, math.radians(lon2 - lon1)
    a = math.sin(dp / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 2 * 6371.0088 * math.asin(min(1.0, math.sqrt(a)))


class Rifiuto(Exception):
    """An error answer: HTTP status plus JSON body."""

    def __init__(self, codice, corpo):
        super().__init__(str(corpo))
        self.codice, self.corpo = codice, corpo


def errore(codice, messaggio):
    return Rifiuto(codice, {"errore": messaggio})


def testo_pulito(d, chiave):
    v = d.get(chiave)
    return v.strip() if isinstance(v, str) else ""


# ----------------------------------------------------------------- state

class Stato:
    """Everything the server knows, loaded from the data folder at start."""

    def __init__(self, cartella):
        self.cartella = cartella
        self.avvio_ms = adesso_ms()
        self.blocco = threading.Lock()
        self.guasti = {}  # servizio -> HTTP status forced by /controllo/guasto
        self.eventi = self._carica_eventi()
        self.meteo = self._leggi("meteo.json")
        self._carica_bacheca()
        self.comunicati = self._leggi("comunicati.json")
        self.gestore = self._leggi("gestore.json")
        self.scuotimento = self._leggi("scuotimento.json")
        self.iscrizioni = {}
        for i in self._leggi("iscrizioni.json").get("iscrizioni", []):
            self.iscrizioni[i["idDispositivo"]] = dict(i)

    def _leggi(self, nome):
        with open(os.path.join(self.cartella, nome), encoding="utf-8") as f:
            return json.load(f)

    def _carica_eventi(self):
        eventi = []
        for e in self._leggi("eventi.json")["eventi"]:
            if "tempo" in e:
                t = istante_da(e, "tempo", self.avvio_ms)
            else:
                t = istante_da({"t_" + k: v for k, v in e.items()}, "t", self.avvio_ms)
            if t is None:
                raise ValueError("evento %s senza tempo" % e.get("id"))
            agg = istante_da(e, "aggiornato", self.avvio_ms, min(t + 20 * 60_000, self.avvio_ms))
            eventi.append({**e, "id": str(e["id"]), "tempo_ms": t, "aggiornato_ms": agg})
        return eventi

    def _carica_bacheca(self):
        d = self._leggi("bacheca.json")
        self.bacheca_cfg = d
        self.ore_di_vita = float(d.get("ore_di_vita", 72))
        self.messaggi = {}
        for m in d.get("messaggi", []):
            pub = istante_da(m, "pubblicato", self.avvio_ms, self.avvio_ms)
            self.messaggi[m["id"]] = {
                **m,
                "stato": m.get("stato", "pubblicato"),
                "pubblicato_ms": pub,
                "scadenza_ms": istante_da(m, "scadenza", self.avvio_ms,
                                          pub + int(self.ore_di_vita * ORA_MS)),
                "ricevuto_ms": pub,
                "mi_piace_da": set(m.get("mi_piace_da", [])),
                "segnalazioni": int(m.get("segnalazioni", 0)),
            }


# ----------------------------------------------------------------- INGV fdsnws-event

def ingv(stato, q):
    def tempo(nome):
        return leggi_iso(q[nome]) if nome in q else None

    def numero(nome):
        return float(q[nome]) if nome in q else None

    inizio, fine, agg = tempo("starttime"), tempo("endtime"), tempo("updatedafter")
    lat, lon, r_max_km = numero("latitude"), numero("longitude"), numero("maxradiuskm")
    mag_min, limite = numero("minmagnitude"), numero("limit")

    scelti = []
    for e in stato.eventi:
        if "eventid" in q and e["id"] != q["eventid"]:
            continue
        if inizio is not None and e["tempo_ms"] < inizio:
            continue
        if fine is not None and e["tempo_ms"] > fine:
            continue
        if agg is not None and e["aggiornato_ms"] <= agg:
            continue
        m = e.get("mag")
        if mag_min is not None and (m is None or m < mag_min):
            continue
        if r_max_km is not None and distanza_km(lat, lon, e["lat"], e["lon"]) > r_max_km:
            continue
        scelti.append(e)

    scelti.sort(key=lambda e: e["tempo_ms"], reverse=True)
    if limite:
        scelti = scelti[:int(limite)]
    if not scelti:
        return 204, None

    features = []
    for e in scelti:
        prop = {
            "eventId": int(e["id"]) if e["id"].isdigit() else e["id"],
            "time": iso_fdsn(e["tempo_ms"]),
            "author": e["autore"],
            "magType": e.get("tipo_mag", ""),
            "type": e.get("tipo", "earthquake"),
            "place": e["luogo"],
        }
        if e.get("mag") is not None:
            prop["mag"] = e["mag"]
        features.append({"type": "Feature", "properties": prop,
                         "geometry": {"type": "Point", "coordinates": [e["lon"], e["lat"], e["prof_km"]]}})
    return 200, {"type": "FeatureCollection", "features": features}


# ----------------------------------------------------------------- MET Norway locationforecast

def _casuale(lat, lon, ora_ms, sale):
    seme = "%.2f|%.2f|%d|%s" % (lat, lon, ora_ms // ORA_MS, sale)
    return random.Random(int(hashlib.sha256(seme.encode()).hexdigest()[:16], 16))


def _ora_meteo(stato, lat, lon, t_ms):
    """Computed weather for one point and hour from stubs/data/meteo.json."""
    cfg = stato.meteo
    quando = datetime.fromtimestamp(t_ms / 1000, timezone.utc)
    medie = cfg["temperatura_media_mensile"]
    # mean temperature of the month, blended with the next one across the month
    frazione = (quando.day - 1) / 30.0
    media = medie[quando.month - 1] * (1 - frazione) + medie[quando.month % 12] * frazione
    media += cfg.get("gradi_per_grado_di_latitudine", -0.6) * (lat - cfg.get("latitudine_riferimento", 42.0))
    ora_solare = (quando.hour + quando.minute / 60 + lon / 15.0) % 24
    escursione = cfg.get("escursione_giornaliera", 8.0)
    temperatura = media + escursione / 2 * math.cos(2 * math.pi * (ora_solare - cfg.get("ora_del_massimo", 15)) / 24)
    rnd = _casuale(lat, lon, t_ms, "meteo")
    temperatura += rnd.uniform(-1.0, 1.0)
    vento = max(0.0, cfg.get("vento_medio_ms", 3.0) + rnd.uniform(-2.0, 3.0))
    pioggia = 0.0
    if rnd.random() < cfg.get("probabilita_pioggia_oraria", 0.1):
        pioggia = round(rnd.uniform(0.1, 1.5), 1)
    for p in cfg.get("perturbazioni", []):
        dalle = stato.avvio_ms + int(float(p["dalle_ore"]) * ORA_MS)
        alle = stato.avvio_ms + int(float(p["alle_ore"]) * ORA_MS)
        if dalle <= t_ms < alle and distanza_km(lat, lon, p["lat"], p["lon"]) <= p["raggio_km"]:
            pioggia = max(pioggia, round(p.get("pioggia_mm_ora", 0) * rnd.uniform(0.6, 1.4), 1))
            vento = max(vento, p.get("vento_ms", 0) * rnd.uniform(0.85, 1.15))
            temperatura -= p.get("calo_gradi", 0)
    return {
        "instant": {"details": {
            "air_temperature": round(temperatura, 1),
            "wind_speed": round(vento, 1),
        }},
        "pioggia": pioggia,
    }


def meteo(stato, q, intestazioni):
    if not (intestazioni.get("User-Agent") or "").strip():
        raise Rifiuto(403, {"error": "A User-Agent identifying the client is required"})
    lat, lon = float(q["lat"]), float(q["lon"])
    ora = adesso_ms() // ORA_MS * ORA_MS  # the "model run" of this hour
    ultima = data_http(ora)
    chiesta = intestazioni.get("If-Modified-Since")
    if chiesta and email.utils.parsedate_to_datetime(chiesta).timestamp() * 1000 >= ora:
        return 304, None, {"Last-Modified": ultima, "Expires": data_http(adesso_ms() + 30 * 60_000)}
    serie = []
    for t in range(ora, ora + 48 * ORA_MS, ORA_MS):
        o = _ora_meteo(stato, lat, lon, t)
        dati = {"instant": o["instant"], "next_1_hours": {"details": {"precipitation_amount": o["pioggia"]}}}
        serie.append({"time": iso_z(t), "data": dati})
    corpo = {"properties": {"timeseries": serie}}
    return 200, corpo, {"Last-Modified": ultima, "Expires": data_http(adesso_ms() + 30 * 60_000)}


# ----------------------------------------------------------------- board (bacheca)

CORSIE = ("sto_bene", "cerco", "aiuto")
CAMPI_PUBBLICI = ("comune", "nome", "testo", "nomeCercato", "legame", "zona", "contattoPubblico")


def _chiave_comune(c):
    return " ".join(c.split()).casefold()


def _approva_in_coda(stato, ora):
    attesa = float(stato.bacheca_cfg.get("approvazione_secondi", 0)) * 1000
    for m in stato.messaggi.values():
        if m["stato"] == "in_coda" and ora - m["ricevuto_ms"] >= attesa:
            m["stato"] = "pubblicato"
            m["pubblicato_ms"] = ora
            m["scadenza_ms"] = ora + int(stato.ore_di_vita * ORA_MS)


def _messaggio_pubblico(m):
    o = {"id": m["id"], "corsia": m["corsia"], "pubblicato": iso_z(m["pubblicato_ms"]),
         "scadenza": iso_z(m["scadenza_ms"]), "miPiace": len(m["mi_piace_da"])}
    for c in CAMPI_PUBBLICI:
        v = m.get(c)
        if isinstance(v, str) and v.strip():
            o[c] = v
    return o


def _trova(stato, d):
    id_ = testo_pulito(d, "id")
    m = stato.messaggi.get(id_)
    if m is None or m["stato"] == "ritirato":
        raise errore(404, "Messaggio sconosciuto o gia' ritirato.")
    return m


def bacheca(stato, metodo, resto, q, corpo):
    ora = adesso_ms()
    if resto == ["messaggi"] and metodo == "GET":
        comune = (q.get("comune") or "").strip()
        corsia = q.get("corsia")
        with stato.blocco:
            _approva_in_coda(stato, ora)
            visibili = [m for m in stato.messaggi.values()
                        if m["stato"] == "pubblicato" and m["scadenza_ms"] > ora
                        and _chiave_comune(m.get("comune", "")) == _chiave_comune(comune)]
            visibili.sort(key=lambda m: m["pubblicato_ms"], reverse=True)
            testa = {"cantiere": bool(stato.bacheca_cfg.get("cantiere", True)),
                     "avvertenza": stato.bacheca_cfg.get("avvertenza", ""),
                     "generataAlle": iso_z(ora)}
            if corsia is not None:
                return 200, {**testa, "corsia": corsia,
                             "messaggi": [_messaggio_pubblico(m) for m in visibili if m["corsia"] == corsia]}
            return 200, {**testa, "corsie": {c: [_messaggio_pubblico(m) for m in visibili if m["corsia"] == c]
                                             for c in CORSIE}}
    d = json.loads(corpo)
    with stato.blocco:
        if resto == ["messaggi"]:
            return _pubblica(stato, d, ora)
        if resto in (["rinnova"], ["ritira"]):
            m = _trova(stato, d)
            chiave = testo_pulito(d, "chiaveAutore")
            if not chiave or not secrets.compare_digest(chiave, m.get("chiaveAutore", "")):
                raise errore(403, "La chiave non e' quella dell'autore del messaggio.")
            if resto == ["rinnova"]:
                m["scadenza_ms"] = ora + int(stato.ore_di_vita * ORA_MS)
                return 200, {}
            m["stato"] = "ritirato"
            return 200, {}
        if resto == ["segnala"]:
            m = _trova(stato, d)
            m["segnalazioni"] += 1
            if m["segnalazioni"] >= int(stato.bacheca_cfg.get("soglia_segnalazioni", 3)):
                m["stato"] = "nascosto"
            return 200, {}
        if resto in (["mi-piace"], ["mi-piace", "ritira"]):
            m = _trova(stato, d)
            disp = testo_pulito(d, "idDispositivo")
            if resto == ["mi-piace"]:
                m["mi_piace_da"].add(disp)
            else:
                m["mi_piace_da"].discard(disp)
            return 200, {"miPiace": len(m["mi_piace_da"]), "daQuestoDispositivo": disp in m["mi_piace_da"]}


def _pubblica(stato, d, ora):
    corsia = testo_pulito(d, "corsia")
    limiti = [("nome", 2, 80, "il nome"), ("recapito", 3, 120, "il recapito"), ("comune", 1, 60, "il comune"),
              ("idDispositivo", 1, 200, "l'identificativo del dispositivo")]
    if corsia == "aiuto":
        limiti.append(("testo", 3, 300, "il testo"))
    elif corsia == "sto_bene":
        limiti.append(("testo", 0, 300, "il testo"))
    else:
        limiti += [("nomeCercato", 2, 80, "il nome cercato"), ("legame", 2, 60, "il legame"),
                   ("zona", 2, 120, "la zona"), ("contattoPubblico", 3, 120, "il contatto pubblico")]
    for campo, minimo, massimo, detto in limiti:
        v = d.get(campo, "")
        if not isinstance(v, str) or not (minimo <= len(v.strip()) <= massimo):
            raise errore(400, "Controlla %s: da %d a %d caratteri." % (detto, minimo, massimo))
    id_ = "m-" + uuid.uuid4().hex[:12]
    m = {c: d[c].strip() for c in ("nome", "recapito", "comune", "idDispositivo", "testo", "nomeCercato",
                                   "legame", "zona", "contattoPubblico") if isinstance(d.get(c), str)}
    m.update({"id": id_, "corsia": corsia, "stato": "in_coda", "chiaveAutore": secrets.token_hex(24),
              "ricevuto_ms": ora, "pubblicato_ms": ora, "scadenza_ms": ora + int(stato.ore_di_vita * ORA_MS),
              "mi_piace_da": set(), "segnalazioni": 0})
    stato.messaggi[id_] = m
    return 201, {"messaggio": {"id": id_},
                 "chiaveAutore": m["chiaveAutore"],
                 "testoInCoda": stato.bacheca_cfg.get("testo_in_coda", "Messaggio ricevuto: e' in coda di controllo.")}


# ----------------------------------------------------------------- bulletins and operator messages

def _limite(q, predefinito):
    v = q.get("limite", str(predefinito))
    if not v.isdigit() or int(v) < 1:
        raise errore(400, "Il limite deve essere un intero positivo.")
    return int(v)


def comunicati(stato, q):
    limite, ora = _limite(q, 200), adesso_ms()
    elenco = []
    for c in stato.comunicati.get("elenco", []):
        raccolto = istante_da(c, "raccoltoIl", stato.avvio_ms, stato.avvio_ms)
        riferimento = istante_da(c, "dataRiferimento", stato.avvio_ms)
        scade = istante_da(c, "scadeIl", stato.avvio_ms)
        if scade is not None and scade <= ora:
            continue
        o = {"id": c["id"], "titolo": c["titolo"], "collegamento": c["collegamento"], "raccoltoIl": iso_z(raccolto)}
        for campo in ("fonte", "testo"):
            if c.get(campo):
                o[campo] = c[campo]
        if riferimento is not None:
            o["dataRiferimento"] = iso_z(riferimento)
        if scade is not None:
            o["scadeIl"] = iso_z(scade)
        elenco.append((riferimento or raccolto, o))
    elenco.sort(key=lambda x: x[0], reverse=True)
    fonti = {}
    for sigla, f in stato.comunicati.get("fonti", {}).items():
        fonti[sigla] = {k: v for k, v in f.items() if v is not None and v != ""}
    return 200, {"generataAlle": iso_z(ora), "elenco": [o for _, o in elenco[:limite]], "fonti": fonti}


def gestore(stato, q):
    limite, ora = _limite(q, 100), adesso_ms()
    elenco = []
    for g in stato.gestore.get("elenco", []):
        inviato = istante_da(g, "inviato", stato.avvio_ms, stato.avvio_ms)
        if inviato > ora:
            continue  # not sent yet
        o = {"tipo": "comunicazioneGestore", "id": g["id"], "testo": g["testo"],
             "inviatoMs": inviato, "inviato": iso_z(inviato)}
        for campo in ("titolo", "mittente", "destinatoA"):
            if g.get(campo):
                o[campo] = g[campo]
        elenco.append(o)
    elenco.sort(key=lambda o: o["inviatoMs"], reverse=True)
    return 200, {"generataAlle": iso_z(ora), "soloAllApertura": bool(stato.gestore.get("soloAllApertura", True)),
                 "elenco": elenco[:limite]}


# ----------------------------------------------------------------- subscriptions

def iscrizioni(stato, resto, corpo):
    d = json.loads(corpo)
    disp, segreto = testo_pulito(d, "idDispositivo"), testo_pulito(d, "segreto")
    with stato.blocco:
        nota = stato.iscrizioni.get(disp)
        if nota is not None and not secrets.compare_digest(nota["segreto"], segreto):
            raise errore(403, "Il segreto non corrisponde a quello dell'iscrizione.")
        if resto == ["cancella"]:
            stato.iscrizioni.pop(disp, None)  # an unknown device is already cancelled
            return 200, {}
        lat, lon = float(d["lat"]), float(d["lon"])
        gettone = d.get("gettoneInvio")
        stato.iscrizioni[disp] = {"idDispositivo": disp, "segreto": segreto, "gettoneInvio": gettone,
                                  "lat": lat, "lon": lon, "aggiornataMs": d.get("aggiornataMs")}
        return 200, {}


# ----------------------------------------------------------------- shake map

def scuotimento(stato, q):
    def rifiuta(codice, err, dettaglio):
        return Rifiuto(codice, {"ok": False, "errore": err, "dettaglio": dettaglio})

    id_ = (q.get("eventId") or "").strip()
    lat, lon = float(q["lat"]), float(q["lon"])
    evento = next((e for e in stato.eventi if e["id"] == id_), None)
    if evento is None:
        raise rifiuta(404, "EVENTO_SCONOSCIUTO", "Nessun evento con id %s." % id_)
    cfg = stato.scuotimento
    propria = cfg.get("mappe", {}).get(id_, {})
    mag = evento.get("mag")
    calcolo = evento["tempo_ms"] + int(float(propria.get("ritardo_minuti", cfg.get("ritardo_minuti", 30))) * 60_000)
    if (evento.get("tipo", "earthquake") != "earthquake" or mag is None
            or (mag < cfg.get("magnitudo_minima", 3.0) and not propria) or calcolo > adesso_ms()):
        raise rifiuta(404, "MAPPA_NON_CALCOLATA", "Per l'evento %s non c'e' una mappa di scuotimento." % id_)
    raggio = float(propria.get("raggio_km", 10 ** (0.5 * mag - 0.8)))
    d = distanza_km(lat, lon, evento["lat"], evento["lon"])
    if d > raggio:
        raise rifiuta(422, "PUNTO_FUORI_CONTORNI",
                      "Il punto e' a %.0f km dall'epicentro, fuori dalla mappa (%.0f km)." % (d, raggio))
    # simple attenuation: epicentral intensity from magnitude, decay with hypocentral distance
    h = max(float(evento["prof_km"]), 5.0)
    epicentrale = 1.5 * mag - 1.0
    intensita = epicentrale - 3.0 * math.log10(math.sqrt(d * d + h * h) / h)
    massimo = float(cfg.get("intensita_massima", 10.0))
    almeno = intensita >= massimo
    intensita = min(max(intensita, 1.0), massimo)
    return 200, {"ok": True, "eventId": id_, "intensitaMcs": round(intensita, 1),
                 "scalaOriginale": cfg.get("scala", "mmi"), "versioneMappa": int(propria.get("versione", 1)),
                 "dataCalcoloMs": calcolo, "almenoValore": almeno}


# ----------------------------------------------------------------- HTTP

def smista(stato, metodo, percorso, q, intestazioni, corpo):
    parti = [p for p in percorso.split("/") if p]
    if parti[:1] == ["controllo"]:
        return controllo(stato, parti[1:], corpo)
    servizio, resto = parti[0], parti[1:]
    # the client appends its own segment after the base (…/bacheca + /bacheca/messaggi): drop it once
    if servizio in ("bacheca", "iscrizioni") and resto[:1] == [servizio]:
        resto = resto[1:]
    guasto = stato.guasti.get(servizio)
    if guasto:
        raise errore(guasto, "Servizio momentaneamente non disponibile (guasto simulato).")
    if servizio == "bacheca":
        return bacheca(stato, metodo, resto, q, corpo)
    if servizio == "iscrizioni":
        return iscrizioni(stato, resto, corpo)
    if servizio == "ingv":
        return ingv(stato, q)
    if servizio == "meteo":
        return meteo(stato, q, intestazioni)
    if servizio == "comunicati":
        return comunicati(stato, q)
    if servizio == "gestore":
        return gestore(stato, q)
    return scuotimento(stato, q)


def controllo(stato, resto, corpo):
    """Test hooks, called by no client: POST /controllo/guasto {"servizio":"ingv","codice":503}
    makes that service answer with that status until codice 0 clears it; GET
    /controllo/iscrizioni lists the subscriptions held (without their secrets)."""
    if resto == ["iscrizioni"]:
        with stato.blocco:
            return 200, {"iscrizioni": [{k: v for k, v in i.items() if k != "segreto" and v is not None}
                                        for i in stato.iscrizioni.values()]}
    d = json.loads(corpo)
    servizio, codice = d.get("servizio"), d.get("codice", 503)
    if codice:
        stato.guasti[servizio] = codice
    else:
        stato.guasti.pop(servizio, None)
    return 200, {"guasti": stato.guasti}


class Gestore(BaseHTTPRequestHandler):
    server_version = "SismoStandIn/1.0"
    protocol_version = "HTTP/1.1"

    def _tratta(self, metodo):
        parti = urlsplit(self.path)
        q = {k: v[-1] for k, v in parse_qs(parti.query, keep_blank_values=True).items()}
        lunghezza = int(self.headers.get("Content-Length") or 0)
        corpo = self.rfile.read(lunghezza) if lunghezza else b""
        extra = {}
        try:
            esito = smista(self.server.stato, metodo, parti.path, q, self.headers, corpo)
            codice, dati = esito[:2]
            if len(esito) > 2:
                extra = esito[2]
        except Rifiuto as r:
            codice, dati = r.codice, r.corpo
        except Exception as e:  # a fault in the stand-in itself
            codice, dati = 500, {"errore": "Errore interno del server di prova: %s" % e}
        testo = json.dumps(dati, ensure_ascii=False).encode("utf-8")
        self.send_response(codice)
        for k, v in extra.items():
            self.send_header(k, v)
        if codice in (204, 304):  # no body, and no Content-Length (RFC 9110)
            self.end_headers()
            return
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(testo)))
        self.end_headers()
        self.wfile.write(testo)

    def do_GET(self):
        self._tratta("GET")

    def do_POST(self):
        self._tratta("POST")

    def log_message(self, formato, *args):
        if not self.server.silenzioso:
            sys.stderr.write("%s %s\n" % (self.log_date_time_string(), formato % args))


def main():
    qui = os.path.dirname(os.path.abspath(__file__))
    p = argparse.ArgumentParser(description="Stand-in server for the services Sismo calls.")
    p.add_argument("--port", type=int, default=8765, help="0 = pick a free port (default 8765)")
    p.add_argument("--host", default="127.0.0.1")
    p.add_argument("--data", default=os.path.join(qui, "data"), help="data folder (default stubs/data)")
    p.add_argument("--quiet", action="store_true", help="no request log on stderr")
    a = p.parse_args()
    server = ThreadingHTTPServer((a.host, a.port), Gestore)
    server.daemon_threads = True
    server.stato = Stato(a.data)
    server.silenzioso = a.quiet
    print("PORT %d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
