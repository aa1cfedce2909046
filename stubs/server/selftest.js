/*
 * Checks a running stand-in (start.sh) from the outside, as the launcher calls it: login (wrong
 * password refused, ticket accepted by checkticket), the user with its sync session, app install,
 * a pull of the app's channels from the sync endpoint, geocoding, routing, serial, mail and SMTP.
 * Usage: node selftest.js   (same STUBS_PORT / STUBS_SYNC_PORT / STUBS_SMTP_PORT as start.sh). Exit code 0 = all ok.
 */
'use strict';

const fs = require('fs');
const path = require('path');

const PORT = process.env.STUBS_PORT || '443';
const ca = fs.readFileSync(path.join(__dirname, 'tls', 'server.pem'));
const base = 'https://127.0.0.1:' + PORT;
const https = require('https');

function call(method, url, { body, headers = {} } = {}) {
  return new Promise((resolve, reject) => {
    const req = https.request(url.startsWith('http') ? url : base + url, { method, headers, ca }, (res) => {
      let data = '';
      res.on('data', (d) => (data += d));
      res.on('end', () => {
        let json = null;
        try { json = JSON.parse(data); } catch (e) { /* text answer */ }
        resolve({ status: res.statusCode, text: data, json });
      });
    });
    req.on('error', reject);
    if (body !== undefined) req.write(typeof body === 'string' ? body : JSON.stringify(body));
    req.end();
  });
}

/** Speaks the given SMTP commands (one after each reply) and gives back the server's replies. */
function smtp(commands) {
  return new Promise((resolve, reject) => {
    const socket = require('net').connect(parseInt(process.env.STUBS_SMTP_PORT || '2525', 10), '127.0.0.1');
    let replies = '';
    socket.setEncoding('utf8');
    socket.on('data', (d) => {
      replies += d;
      if (/^\d{3} /m.test(d.split('\r\n').filter(Boolean).pop() || '') && commands.length) socket.write(commands.shift() + '\r\n');
    });
    socket.on('end', () => resolve(replies));
    socket.on('error', reject);
  });
}

let failures = 0;
function check(name, ok, detail) {
  console.log((ok ? 'ok   ' : 'FAIL ') + name + (ok ? '' : ' ' + JSON.stringify(detail).slice(0, 300)));
  if (!ok) failures++;
}

(async () => {
  const wrong = await call('POST', '/sso/login.json', { body: { username: 'ben', password: 'nope' } });
  check('wrong password refused', wrong.json.loginStatus.code === '3' && wrong.json.loginStatus.ticket === '', wrong.json);
  const login = await call('POST', '/sso/login.json', { body: { username: 'ben', password: 'Ben-2026!' } });
  const ticket = login.json.loginStatus.ticket;
  check('login gives a ticket', login.json.loginStatus.code === '0' && /^ST-/.test(ticket), login.json);
  const auth = { Authorization: ticket };
  const ct = await call('GET', '/sso/checkticket.json', { headers: auth });
  check('checkticket accepts it', ct.status === 200 && ct.json.checkTicketStatus.userId === 1002, ct.json);
  const install = await call('GET', '/api/ag/user/install/inventory?launcherVersion=1', { headers: auth });
  check('install app', install.status === 200 && install.json.applications.some((a) => a.name === 'inventory' && a.isInstalled), install.json);
  const details = install.json.replicationDetails;
  const cookie = { Cookie: 'SyncGatewaySession=' + details.replicationCookies.SyncGatewaySession };
  const pull = await call('GET', details.url + '/_changes?since=0&style=all_docs&filter=sync_gateway/bychannel&channels=app_inventory,apptables_acme_inventory', { headers: cookie });
  const ids = (pull.json.results || []).map((r) => r.id);
  check('pull sees configuration set and table', ids.includes('configurationSet_inventory') && ids.includes('inventory_stock'), pull.json);
  const noCookie = await call('GET', details.url + '/_changes?since=0');
  check('sync refuses without session', noCookie.status === 401, noCookie.text);
  const rev = await call('GET', '/nominatim/reverse?format=json&lat=52.52&lon=13.41&addressdetails=1');
  check('reverse geocoding', rev.json.address && rev.json.address.city === 'Berlin', rev.json);
  const route = await call('GET', '/osrm/route/v1/driving/13.3777041,52.5162746;13.4132147,52.5219184?overview=full');
  check('route distance', route.json.code === 'Ok' && Math.abs(route.json.routes[0].distance - 2483) < 5, route.json);
  const serial = await call('POST', '/imei-service/mm/imei/create?res=text&imei=selftest-uuid');
  check('serial', /^SERIAL:273\d{12}$/.test(serial.text), serial.text);
  const boundary = 'selftestboundary';
  const form = '--' + boundary + '\r\nContent-Disposition: form-data; name="email"\r\nContent-Type: application/json\r\n\r\n' +
    JSON.stringify({ subject: 'selftest', body: 'hi', to: ['ops@acme.example'], cc: [], bcc: [] }) + '\r\n--' + boundary + '--\r\n';
  const mail = await call('POST', '/api/mailSender/sendMail?UUID=selftest', { body: form, headers: Object.assign({ 'Content-Type': 'multipart/form-data; boundary=' + boundary }, auth) });
  check('mail accepted', mail.json && mail.json.type === 'success', mail.text);
  const recorded = await call('GET', '/_stubs/records/mail');
  check('mail recorded', recorded.json.some((m) => m.requestId === 'selftest'), recorded.json);
  const subject = 'selftest ' + Date.now();
  const dialogue = await smtp(['EHLO selftest', 'MAIL FROM:<bugreport@vendor.example>', 'RCPT TO:<not an address>',
    'RCPT TO:<ops@acme.example>', 'DATA', 'Subject: ' + subject + '\r\nContent-Type: text/html\r\n\r\n<b>hi</b>\r\n.', 'QUIT']);
  check('smtp refuses a bad recipient', dialogue.includes('550'), dialogue);
  const smtpRecords = await call('GET', '/_stubs/records/smtp');
  check('smtp mail recorded', smtpRecords.json.some((m) => m.subject === subject && m.body === '<b>hi</b>' && m.to[0] === 'ops@acme.example'), smtpRecords.json);
  process.exit(failures ? 1 : 0);
})().catch((e) => {
  console.error(e);
  process.exit(2);
});
