/*
 * Stands in for the Couchbase Sync Gateway the launcher replicates with (CouchDB replication
 * protocol, Couchbase Lite 1.4 replicator). The protocol itself is served by npm's express-pouchdb
 * over in-memory PouchDB databases; this file adds what Sync Gateway does around it:
 *  - one database, "system", holding the configuration-set documents ($type configurationSet,
 *    channel app_<appId>, the set zipped as the attachment <appId>.zip) and, once an app is
 *    installed for a company, its table and data documents (channels apptables_<company>_<appId>
 *    and appdata_<tableId>);
 *  - sessions: every request needs the SyncGatewaySession cookie handed out by api/ag/anonymous or
 *    api/ag/user; a pull sees only the channels that session may read (the filter
 *    sync_gateway/bychannel with ?channels=..., as Sync Gateway offers it).
 */
'use strict';

const express = require('express');
const fs = require('fs');
const path = require('path');
const PouchDB = require('pouchdb-core')
  .plugin(require('pouchdb-adapter-memory'))
  .plugin(require('pouchdb-mapreduce'))
  .plugin(require('pouchdb-replication'));
const { zipFolder } = require('./zip');

const MemPouch = PouchDB.defaults({ adapter: 'memory' });
const DB_NAME = 'system';
const COOKIE = 'SyncGatewaySession';

const BY_CHANNEL = 'function (doc, req) {\n' +
  '  var wanted = String((req.query || {}).channels || "").split(",");\n' +
  '  var channels = doc.channels || [];\n' +
  '  for (var i = 0; i < channels.length; i++) { if (wanted.indexOf(channels[i]) >= 0) return true; }\n' +
  '  return false;\n' +
  '}';

function cookieValue(req, name) {
  const header = req.get('Cookie') || '';
  for (const part of header.split(';')) {
    const eq = part.indexOf('=');
    if (eq > 0 && part.slice(0, eq).trim() === name) return decodeURIComponent(part.slice(eq + 1).trim());
  }
  return null;
}

class Sync {
  constructor(store) {
    this.store = store;
    // express-pouchdb lists only the databases opened after it is set up, so it comes first.
    this.pouchApp = require('express-pouchdb')(MemPouch, { mode: 'minimumForPouchDB', inMemoryConfig: true, logPath: '/dev/null' });
    this.db = new MemPouch(DB_NAME);
  }

  /** Puts the filter and every app's configuration set into the database. */
  async seed() {
    await this.db.put({ _id: '_design/sync_gateway', filters: { bychannel: BY_CHANNEL } });
    for (const app of this.store.apps) {
      const setDir = path.join(app.dir, 'configset');
      if (!fs.existsSync(setDir)) continue;
      await this.db.put({
        _id: 'configurationSet_' + app.appId,
        $type: 'configurationSet',
        appId: app.appId,
        version: String(app.version),
        displayName: app.displayName,
        minLauncherVersion: app.minLauncherVersion,
        apk: !!app.apk,
        uploadedOn: Date.now(),
        channels: ['app_' + app.appId],
        _attachments: {
          [app.appId + '.zip']: { content_type: 'application/zip', data: zipFolder(setDir).toString('base64') },
        },
      });
    }
  }

  /** The channels a user's session may read: the configuration sets of their apps and, for the
   * apps installed, the company's tables and their data. */
  channelsFor(user) {
    const channels = ['launcher_generalCommands', 'launcher_companyCommands_all'];
    if (!user) {
      return channels.concat(this.store.apps.map((a) => 'app_' + a.appId),
        ['apptables_mainUser_resource', 'apptables_mainUser_system_resources']);
    }
    const company = user.company;
    channels.push('launcher_companyCommands_' + company, 'apptables_' + company + '_system');
    for (const app of this.store.userApps(user)) {
      channels.push('app_' + app.appId);
      if (user.installed.includes(app.appId)) {
        channels.push('apptables_' + company + '_' + app.appId, 'appdata_' + app.appId);
        for (const doc of this.appDocs(app)) {
          if (doc.$type === 'table') channels.push('appdata_' + doc._id);
        }
      }
    }
    return channels;
  }

  appDocs(app) {
    const dir = path.join(app.dir, 'sync');
    if (!fs.existsSync(dir)) return [];
    return fs.readdirSync(dir).filter((f) => f.endsWith('.json')).sort()
      .map((f) => JSON.parse(fs.readFileSync(path.join(dir, f), 'utf8')));
  }

  /** What the backend does when an app is installed for a user's company: its table and data
   * documents are written to the database, in the company's channels. */
  async install(user, app) {
    for (const doc of this.appDocs(app)) {
      const copy = Object.assign({}, doc);
      if (copy.$type === 'table') {
        copy.appId = app.appId;
        copy.$company = user.company;
        copy.channels = ['apptables_' + user.company + '_' + app.appId];
      } else {
        copy.$company = user.company;
        copy.channels = ['appdata_' + (copy.$tableId || app.appId)];
      }
      const existing = await this.db.get(copy._id).catch(() => null);
      if (existing) copy._rev = existing._rev;
      await this.db.put(copy);
    }
  }

  /** Number of documents in the channels of an app (api/channel/count). */
  async countChannel(user, appId) {
    const channels = this.channelsFor(user).filter((c) => c === 'app_' + appId || c.startsWith('appdata_') || c === 'apptables_' + user.company + '_' + appId);
    const all = await this.db.allDocs({ include_docs: true });
    return all.rows.filter((r) => !r.id.startsWith('_design/') && (r.doc.channels || []).some((c) => channels.includes(c))).length;
  }

  async stateOf(docId) {
    try {
      const doc = await this.db.get(docId);
      return doc.$processing ? 'IN_PROGRESS' : 'EXISTS';
    } catch (e) {
      if (e.status === 404 && e.reason === 'deleted') return 'DELETED';
      return 'DOES_NOT_EXIST';
    }
  }

  /** The express app of the sync endpoint. */
  app() {
    const app = express();
    app.use((req, res, next) => {
      if (req.path === '/' && req.method === 'GET') return next();
      const session = this.store.syncSession(cookieValue(req, COOKIE));
      if (!session) {
        res.status(401).json({ error: 'Unauthorized', reason: 'Login required' });
        return;
      }
      req.syncSession = session;
      next();
    });
    // Pulls only see the session's channels.
    app.use('/' + DB_NAME + '/_changes', express.json({ limit: '10mb' }), (req, res, next) => {
      if (req.method === 'POST' && req.body && typeof req.body === 'object') {
        for (const key of ['since', 'feed', 'style', 'heartbeat', 'limit', 'filter', 'channels', 'include_docs']) {
          if (req.body[key] !== undefined && req.query[key] === undefined) req.query[key] = String(req.body[key]);
        }
      }
      const allowed = req.syncSession.channels;
      const asked = req.query.channels ? String(req.query.channels).split(',') : allowed;
      req.query.filter = 'sync_gateway/bychannel';
      req.query.channels = asked.filter((c) => allowed.includes(c)).join(',') || '-';
      next();
    });
    app.use('/', this.pouchApp);
    return app;
  }
}

module.exports = { Sync, COOKIE };
