/*
 * Stands in for the maker's backend, the "MyConfig" API (LauncherUrls.getMyConfig(path) =
 * <base>/<path>): api/ag/anonymous, api/ag/user (GET: the user with apps, table rights and sync details, POST:
 * the device's network history), api/ag/user/install/<app>, api/ag/modifyRequests/
 * touchDeletedModifyRequests, api/channel/count, api/mailSender/sendMail (records each mail),
 * api/attachment/<id>/<Base32 name> and api/ping. Users, apps and trial state come from
 * data/users.json and data/apps/; calls with a ticket check it against the tickets login.json
 * handed out; a disabled account is refused with error 8088 as the real backend does.
 */
'use strict';

const Busboy = require('busboy');
const express = require('express');
const fs = require('fs');
const path = require('path');
const { COOKIE } = require('./sync');

/** BitmapUtils.toBase32Safe: RFC 4648 Base32 with '=' written as '0'. */
function fromBase32Safe(text) {
  const alphabet = 'ABCDEFGHIJKLMNOPQRSTUVWXYZ234567';
  const clean = String(text).replace(/0/g, '').toUpperCase();
  let bits = 0;
  let value = 0;
  const out = [];
  for (const ch of clean) {
    const idx = alphabet.indexOf(ch);
    if (idx < 0) return null;
    value = (value << 5) | idx;
    bits += 5;
    if (bits >= 8) {
      out.push((value >>> (bits - 8)) & 0xff);
      bits -= 8;
    }
  }
  return Buffer.from(out).toString('utf8');
}

/** The value of attribute `name` in an XML start tag's attribute text, or null. */
function xmlAttr(attrs, name) {
  const m = new RegExp('\\b' + name + '="([^"]*)"').exec(attrs);
  return m ? m[1] : null;
}

module.exports = function backend(store, sync, syncUrl) {
  const router = express.Router();

  /** The table rights (entryAcls) the server gives a user: for each of the user's apps, what the roles of its
   * database/configuration.xml named as the user's role grant on each table (create, read, update, delete),
   * on the table document the app's install writes to the sync endpoint. */
  function entryAcls(user) {
    const acls = [];
    for (const app of store.userApps(user)) {
      const file = path.join(app.dir, 'configset', 'database', 'configuration.xml');
      if (!fs.existsSync(file)) continue;
      const xml = fs.readFileSync(file, 'utf8');
      const tables = (/<tables>([\s\S]*?)<\/tables>/.exec(xml) || ['', ''])[1];
      for (const role of xml.matchAll(/<role\b([^>]*)>([\s\S]*?)<\/role>/g)) {
        if (xmlAttr(role[1], 'id') !== user.role && xmlAttr(role[1], 'name') !== user.role) continue;
        for (const grant of role[2].matchAll(/<table\b([^>]*?)\/?>/g)) {
          const id = xmlAttr(grant[1], 'id');
          const table = [...tables.matchAll(/<table\b([^>]*)>/g)].find((t) => xmlAttr(t[1], 'id') === id);
          const name = table ? xmlAttr(table[1], 'name') || id : id;
          const doc = sync.appDocs(app).find((d) => d.$type === 'table' && d.name === name);
          if (!doc) continue;
          const actions = ['create', 'read', 'update', 'delete'].filter((a) => xmlAttr(grant[1], a) === 'true');
          acls.push({ tableId: doc._id, appId: app.appId, actions: actions.map((a) => a.toUpperCase()) });
        }
      }
    }
    return acls;
  }

  /** The AgUserAndroid JSON the launcher reads from api/ag/user and api/ag/anonymous. */
  function agUser(user, req) {
    const cookie = store.openSyncSession(user, sync.channelsFor(user));
    const replicationDetails = { url: syncUrl, replicationCookies: { [COOKIE]: cookie } };
    if (!user) {
      return { $type: 'user', replicationDetails, applications: [] };
    }
    const launcherVersion = Number(req.query.launcherVersion || 0);
    return {
      _id: 'user_' + user.userId,
      $type: 'user',
      userId: String(user.userId),
      userName: store.ticketName(req.get('Authorization')) || user.username,
      company: user.company,
      developer: !!user.developer,
      applications: store.userApps(user).map((app) => ({
        name: app.appId,
        displayName: app.displayName,
        version: String(app.version),
        minLauncherVersion: app.minLauncherVersion,
        filename: app.appId + '.zip',
        hidden: false,
        apk: !!app.apk,
        systemManagedUserApp: false,
        isInstalled: user.installed.includes(app.appId),
        // an app needing a newer launcher is offered but flagged, as the server does
        launcherTooOld: app.minLauncherVersion ? launcherVersion > 0 && launcherVersion < Number(app.minLauncherVersion) : false,
      })),
      replicationDetails,
      entryAcls: entryAcls(user),
      userLimits: user.userLimits || {},
      accountSettings: Object.assign({ locale: user.language || 'en' }, store.company.accountSettings || {}),
    };
  }

  /** The user of the request's ticket; answers 401 itself when there is none or the account is
   * disabled (body with 8088, which AgUserRequests reads as "account disabled"). */
  function requireUser(req, res) {
    const user = store.userByTicket(req.get('Authorization'));
    if (!user) {
      res.status(401).json({ errorCode: 'AUTHENTICATION_REQUIRED', code: 1001, message: 'authentication required' });
      return null;
    }
    if (store.isDisabled(user)) {
      res.status(401).json({ errorCode: 'ACCOUNT_DISABLED', code: 8088, message: 'account has been disabled' });
      return null;
    }
    return user;
  }

  router.get('/ping', (req, res) => res.type('text/plain').send('pong'));

  router.get('/ag/anonymous', (req, res) => res.json(agUser(null, req)));

  router.get('/ag/user', (req, res) => {
    const user = requireUser(req, res);
    if (user) res.json(agUser(user, req));
  });

  // LayoutActivity's periodic report: the network history of the device and its installed apps.
  router.post('/ag/user', express.json({ limit: '5mb' }), (req, res) => {
    const user = requireUser(req, res);
    if (!user) return;
    store.record('user-history', { userId: user.userId, query: req.query, history: req.body });
    res.json(agUser(user, req));
  });

  router.get('/ag/user/install/:app', async (req, res) => {
    const user = requireUser(req, res);
    if (!user) return;
    const app = store.app(req.params.app);
    if (!app) {
      res.status(404).json({ errorCode: 'MISSING_RESOURCES', message: 'no app ' + req.params.app });
      return;
    }
    if (!(user.apps || []).includes(app.appId)) {
      res.status(403).json({ errorCode: 'ACCESS_DENIED', message: user.username + ' may not use ' + app.appId });
      return;
    }
    try {
      await sync.install(user, app);
      if (!user.installed.includes(app.appId)) user.installed.push(app.appId);
      store.record('install', { userId: user.userId, appId: app.appId, query: req.query });
      res.json(agUser(user, req));
    } catch (e) {
      res.status(500).json({ errorCode: 'INTERNAL_ERROR', message: e.message });
    }
  });

  // The state on the server of each modification request the device asks about.
  router.post('/ag/modifyRequests/touchDeletedModifyRequests', express.json({ limit: '5mb' }), async (req, res) => {
    const user = requireUser(req, res);
    if (!user) return;
    const ids = Array.isArray(req.body) ? req.body : [];
    const answer = [];
    for (const id of ids) answer.push({ id, stateInfo: await sync.stateOf(String(id)) });
    res.json(answer);
  });

  router.get('/channel/count', async (req, res) => {
    const user = requireUser(req, res);
    if (!user) return;
    if (!req.query.appId || !store.app(req.query.appId)) {
      res.status(404).json({ errorCode: 'MISSING_RESOURCES', message: 'no app ' + req.query.appId });
      return;
    }
    res.json({ appId: req.query.appId, count: await sync.countChannel(user, req.query.appId) });
  });

  // MailSender.sendToServer: multipart form, the mail as JSON in field "email", files as "files[]".
  router.post('/mailSender/sendMail', (req, res) => {
    const user = requireUser(req, res);
    if (!user) return;
    let mail = null;
    const files = [];
    let busboy;
    try {
      busboy = Busboy({ headers: req.headers, limits: { fileSize: 20 * 1024 * 1024 } });
    } catch (e) {
      res.status(400).json({ type: 'failure', exception: 'not a multipart form: ' + e.message });
      return;
    }
    busboy.on('field', (name, value) => {
      if (name === 'email') {
        try {
          mail = JSON.parse(value);
        } catch (e) {
          mail = null;
        }
      }
    });
    busboy.on('file', (name, stream, info) => {
      let size = 0;
      stream.on('data', (d) => (size += d.length));
      stream.on('end', () => files.push({ field: name, filename: info.filename, size }));
    });
    busboy.on('close', () => {
      const to = mail && Array.isArray(mail.to) ? mail.to.filter((a) => /^[^\s@]+@[^\s@]+$/.test(a)) : [];
      // A refused mail is answered with 200 and type "failure", which EmailService keeps as the
      // mail's status; only a success makes it delete the mail.
      if (!mail || to.length === 0) {
        store.record('mail', { userId: user.userId, requestId: req.query.UUID || null, mail, files, accepted: false });
        res.json({ type: 'failure', exception: 'no valid recipient' });
        return;
      }
      store.record('mail', { userId: user.userId, requestId: req.query.UUID || null, mail, files, accepted: true });
      res.json({ type: 'success', requestId: req.query.UUID || null, recipients: to.length + (mail.cc || []).length + (mail.bcc || []).length, attachments: files.length });
    });
    req.pipe(busboy);
  });

  // Files in data/attachments/<id>/<name>; the name comes Base32-encoded.
  router.get('/attachment/:id/:name', (req, res) => {
    const user = requireUser(req, res);
    if (!user) return;
    const name = fromBase32Safe(req.params.name);
    const dir = path.join(store.dataDir, 'attachments', path.basename(req.params.id));
    const file = name ? path.join(dir, path.basename(name)) : null;
    if (!file || !fs.existsSync(file)) {
      res.status(404).json({ errorCode: 'MISSING_RESOURCES', message: 'no attachment ' + req.params.id + '/' + name });
      return;
    }
    // The launcher names the saved file after X-Obrolio-FileId and keeps images, PDF and text/xml.
    res.set('X-Obrolio-FileId', path.basename(req.params.id));
    res.type(path.extname(file) === '.xml' ? 'text/xml' : path.extname(file) || 'application/octet-stream').sendFile(file);
  });

  return router;
};
