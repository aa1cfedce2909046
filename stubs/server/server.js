/*
 * Stand-ins for the servers the Obrolio launcher calls, none of which can be reached here. One
 * process, listening on 127.0.0.1 only, HTTPS with the test certificate from tls/ (made by
 * start.sh; the launcher's HttpsURLConnection calls need HTTPS):
 *  - port STUBS_PORT (default 443), the host the launcher's defaults point at (https://127.0.0.1/):
 *      /sso/...           the maker's SSO server           (lib/sso.js)
 *      /api/...           the maker's backend, "MyConfig"  (lib/backend.js)
 *      /nominatim/...     Nominatim                         (lib/geo.js)
 *      /osrm/...          OSRM                              (lib/geo.js)
 *      /imei-service/...  the device-serial service         (lib/services.js)
 *      /ota/...           the OTA update check              (lib/services.js)
 *      /_stubs/records/<kind>  what the recording stand-ins received (mail, smtp, imei, ota,
 *                         install, user-history, eula, password-reset, password-change, sso-login)
 *  - port STUBS_SYNC_PORT (default 6984), the Couchbase Sync Gateway (lib/sync.js), database
 *    "system"; api/ag/anonymous and api/ag/user hand out its URL and session cookie.
 *  - port STUBS_SMTP_PORT (default 2525), plain SMTP: the mail server of MailSender.sendSmtp
 *    (lib/smtp.js), recording each mail as kind "smtp".
 * Settings (environment): STUBS_PORT, STUBS_SYNC_PORT, STUBS_SMTP_PORT, STUBS_DATA_DIR (default data/),
 * STUBS_RECORD_DIR (default records/), STUBS_TLS_DIR (default tls/), STUBS_TLS_PASSWORD.
 */
'use strict';

const express = require('express');
const fs = require('fs');
const https = require('https');
const path = require('path');
const { Store } = require('./lib/store');
const { Sync } = require('./lib/sync');

const HOST = '127.0.0.1';
const PORT = parseInt(process.env.STUBS_PORT || '443', 10);
const SYNC_PORT = parseInt(process.env.STUBS_SYNC_PORT || '6984', 10);
const SMTP_PORT = parseInt(process.env.STUBS_SMTP_PORT || '2525', 10);
const DATA_DIR = path.resolve(process.env.STUBS_DATA_DIR || path.join(__dirname, 'data'));
const RECORD_DIR = path.resolve(process.env.STUBS_RECORD_DIR || path.join(__dirname, 'records'));
const TLS_DIR = path.resolve(process.env.STUBS_TLS_DIR || path.join(__dirname, 'tls'));
const TLS_PASSWORD = process.env.STUBS_TLS_PASSWORD || 'changeit';

function tlsOptions() {
  const pfx = path.join(TLS_DIR, 'server.p12');
  if (!fs.existsSync(pfx)) {
    throw new Error('no ' + pfx + ': run stubs/server/start.sh (it makes the test certificate)');
  }
  return { pfx: fs.readFileSync(pfx), passphrase: TLS_PASSWORD };
}

async function main() {
  const store = new Store(DATA_DIR, RECORD_DIR);
  const sync = new Sync(store);
  await sync.seed();
  const syncUrl = 'https://' + HOST + ':' + SYNC_PORT + '/system';

  const geo = require('./lib/geo')(store);
  const services = require('./lib/services')(store);

  const app = express();
  app.disable('x-powered-by');
  app.use('/sso', require('./lib/sso')(store));
  app.use('/api', require('./lib/backend')(store, sync, syncUrl));
  app.use('/nominatim', geo.nominatim);
  app.use('/osrm', geo.osrm);
  app.use('/imei-service', services.imei);
  app.use('/ota', services.ota);
  app.get('/_stubs/records/:kind', (req, res) => res.json(store.records(req.params.kind)));
  app.get('/_stubs/health', (req, res) => res.json({ ok: true, port: PORT, syncPort: SYNC_PORT, smtpPort: SMTP_PORT, syncUrl }));
  // The backend's root: HostCheckTask only needs it to answer.
  app.get('/', (req, res) => res.type('text/plain').send('obrolio stand-in backend'));
  app.use((req, res) => res.status(404).json({ error: 'not_found', path: req.path }));

  const tls = tlsOptions();
  await new Promise((resolve, reject) => https.createServer(tls, app).listen(PORT, HOST, resolve).on('error', reject));
  await new Promise((resolve, reject) => https.createServer(tls, sync.app()).listen(SYNC_PORT, HOST, resolve).on('error', reject));
  await require('./lib/smtp')(store, SMTP_PORT, HOST);
  fs.writeFileSync(path.join(RECORD_DIR, 'server.pid'), String(process.pid));
  console.log('stubs listening on https://' + HOST + ':' + PORT + '/ and ' + syncUrl + ', smtp://' + HOST + ':' + SMTP_PORT);
}

// A client that goes away in the middle of an upload makes express-pouchdb's multipart parser throw outside any
// request handler; the stand-in logs it and goes on serving the other clients.
process.on('uncaughtException', (e) => console.error('stubs: ' + (e.stack || e)));

main().catch((e) => {
  console.error('stubs failed to start: ' + (e.stack || e));
  process.exit(1);
});
