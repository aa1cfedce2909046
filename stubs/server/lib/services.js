/*
 * Stands in for the device-serial (IMEI) service and the OTA update check, and records what they
 * receive (records/imei.jsonl, records/ota.jsonl):
 *  - POST imei-service/mm/imei/create?res=text&unittype&os&imei=<device uuid>&domain&app: a serial
 *    of 15 digits starting with 273, the same for the same device uuid, answered as text
 *    "SERIAL:<serial>" (SerialFetcher skips the first 7 characters);
 *  - GET ota/check?appId=<app>&version=<installed>: whether data/apps/<app> holds a newer version;
 *    for an APK app (`apk` in its app.json) also the name of its APK in the repository (apks/<name>.apk);
 *    GET ota/configuration: the repository's configuration, data/ota.json (the store its APKs install
 *    from, apkRepo.appStoreToUse) with apkRepo.url, where this repository answers;
 *    POST ota/report: a device's OTA report (status, nodes_num, nodes_addrs) is recorded.
 */
'use strict';

const express = require('express');
const fs = require('fs');
const path = require('path');

function compareVersions(a, b) {
  const pa = String(a).split('.').map((n) => parseInt(n, 10) || 0);
  const pb = String(b).split('.').map((n) => parseInt(n, 10) || 0);
  for (let i = 0; i < Math.max(pa.length, pb.length); i++) {
    const d = (pa[i] || 0) - (pb[i] || 0);
    if (d !== 0) return d < 0 ? -1 : 1;
  }
  return 0;
}

module.exports = function services(store) {
  const serials = new Map();
  for (const r of store.records('imei')) serials.set(r.imei, r.serial);

  const imei = express.Router();
  imei.post('/mm/imei/create', (req, res) => {
    const device = String(req.query.imei || '').trim();
    if (!device) {
      res.status(400).type('text/plain').send('ERROR: parameter imei missing');
      return;
    }
    let serial = serials.get(device);
    if (!serial) {
      serial = '273' + String(100000000000 + serials.size + 1).slice(-12);
      serials.set(device, serial);
      store.record('imei', { imei: device, serial, os: req.query.os || null, unittype: req.query.unittype || null, domain: req.query.domain || null, app: req.query.app || null });
    }
    res.type('text/plain').send('SERIAL:' + serial);
  });

  const ota = express.Router();
  ota.get('/check', (req, res) => {
    const app = store.app(String(req.query.appId || ''));
    if (!app) {
      store.record('ota', { check: { appId: String(req.query.appId || ''), version: String(req.query.version || '') }, known: false });
      res.status(404).json({ error: 'unknown app ' + req.query.appId });
      return;
    }
    const installed = String(req.query.version || '0');
    const updateAvailable = compareVersions(app.version, installed) > 0;
    store.record('ota', { check: { appId: app.appId, version: installed }, updateAvailable });
    res.json(Object.assign({ appId: app.appId, installedVersion: installed, latestVersion: String(app.version), updateAvailable },
      app.apk ? { apk: true, apkName: app.appId } : {}));
  });
  ota.get('/configuration', (req, res) => {
    const repo = JSON.parse(fs.readFileSync(path.join(store.dataDir, 'ota.json'), 'utf8'));
    res.json(Object.assign(repo, { 'apkRepo.url': req.protocol + '://' + req.get('host') + req.baseUrl + '/' }));
  });
  ota.post('/report', express.json(), (req, res) => {
    const report = req.body || {};
    if (typeof report.status !== 'number') {
      res.status(400).json({ error: 'status missing' });
      return;
    }
    store.record('ota', { report });
    res.json({ received: true, nodes: Array.isArray(report.nodes_addrs) ? report.nodes_addrs.length : 0 });
  });

  return { imei, ota };
};
