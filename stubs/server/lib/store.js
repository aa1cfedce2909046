/*
 * Stand-in state of the maker's SSO and backend: the users, their apps and trial state (read from
 * data/users.json), the configuration sets (data/apps/<appId>/), the SSO tickets handed out by
 * login, the sync sessions handed out by api/ag/anonymous and api/ag/user, and the records of what
 * the recording services received (records/<kind>.jsonl, readable at /_stubs/records/<kind>).
 */
'use strict';

const crypto = require('crypto');
const fs = require('fs');
const path = require('path');

const TICKET_LIFETIME_MS = 8 * 3600 * 1000;
const MAX_FAILED_LOGINS = 5;
const LOCKOUT_MS = 15 * 60 * 1000; // a lock-out ends 15 minutes after the last failed attempt

class Store {
  constructor(dataDir, recordDir) {
    this.dataDir = dataDir;
    this.recordDir = recordDir;
    fs.mkdirSync(recordDir, { recursive: true });
    const users = JSON.parse(fs.readFileSync(path.join(dataDir, 'users.json'), 'utf8'));
    this.company = users.company || {};
    this.eula = users.eula || null;
    this.users = users.users.map((u) => Object.assign({ failedLogins: 0, installed: [], eulaAccepted: null, passwordChangedAt: null }, u));
    this.apps = loadApps(path.join(dataDir, 'apps'));
    this.tickets = new Map(); // ticket -> { userId, expires }
    this.syncSessions = new Map(); // cookie value -> { userId|null, channels: [] }
  }

  // ---- users and tickets ------------------------------------------------------------------------

  userByName(name) {
    const wanted = String(name || '').trim().toLowerCase();
    // GnLogin only lets e-mail-shaped names through: a user is found by its e-mail address too.
    return this.users.find((u) => u.username.toLowerCase() === wanted || (u.email && u.email.toLowerCase() === wanted)) || null;
  }

  /** A user who signed up at the SSO: on trial, with no apps yet. */
  addUser(username, password) {
    const user = {
      userId: Math.max(...this.users.map((u) => u.userId)) + 1, username, password, email: username,
      role: 'user', company: 'signup', language: 'en', accountStatus: 'ACTIVE', trialCustomer: true,
      trialEndsInDays: 30, apps: [], failedLogins: 0, installed: [], eulaAccepted: null, passwordChangedAt: null,
    };
    this.users.push(user);
    return user;
  }

  userByNfc(token) {
    const wanted = String(token || '').trim();
    return wanted ? this.users.find((u) => u.nfc && u.nfc === wanted) || null : null;
  }

  userById(userId) {
    return this.users.find((u) => String(u.userId) === String(userId)) || null;
  }

  /** A login ticket; it keeps the name the login answered (the name logged in with), which the backend names the user by. */
  issueTicket(user, name) {
    const ticket = 'ST-' + crypto.randomBytes(16).toString('hex');
    this.tickets.set(ticket, { userId: user.userId, name: name || user.username, expires: Date.now() + TICKET_LIFETIME_MS });
    return ticket;
  }

  /** The name a ticket's login answered, or null. */
  ticketName(ticket) {
    const entry = ticket ? this.tickets.get(String(ticket).replace(/^Bearer\s+/i, '').trim()) : null;
    return entry ? entry.name : null;
  }

  /** The user a valid, unexpired ticket belongs to, or null. */
  userByTicket(ticket) {
    if (!ticket) return null;
    const entry = this.tickets.get(String(ticket).replace(/^Bearer\s+/i, '').trim());
    if (!entry || entry.expires < Date.now()) return null;
    return this.userById(entry.userId);
  }

  isDisabled(user) {
    return user.accountStatus === 'DISABLED' || user.accountStatus === 'DELETED';
  }

  isLockedOut(user) {
    if (user.failedLogins >= MAX_FAILED_LOGINS && Date.now() - (user.lastFailedLogin || 0) >= LOCKOUT_MS) {
      user.failedLogins = 0;
    }
    return user.failedLogins >= MAX_FAILED_LOGINS;
  }

  /** Days until the password expires; a change made here restarts the period. */
  passwordDaysLeft(user) {
    const period = user.passwordValidDays || 90;
    if (user.passwordChangedAt) {
      return period - Math.floor((Date.now() - user.passwordChangedAt) / 86400000);
    }
    return user.passwordDaysLeft !== undefined ? user.passwordDaysLeft : period;
  }

  /** The end of the trial, counted from now, or null for a customer not on trial. */
  trialEnd(user) {
    if (!user.trialCustomer) return null;
    return Date.now() + (user.trialEndsInDays || 0) * 86400000;
  }

  // ---- apps -------------------------------------------------------------------------------------

  app(appId) {
    return this.apps.find((a) => a.appId === appId) || null;
  }

  userApps(user) {
    return (user.apps || []).map((id) => this.app(id)).filter(Boolean);
  }

  // ---- sync sessions ----------------------------------------------------------------------------

  /** A sync session cookie allowing the given channels, for a user (or anonymous when null). */
  openSyncSession(user, channels) {
    const cookie = crypto.randomBytes(20).toString('hex');
    this.syncSessions.set(cookie, { userId: user ? user.userId : null, channels: Array.from(new Set(channels)) });
    return cookie;
  }

  syncSession(cookie) {
    return cookie ? this.syncSessions.get(cookie) || null : null;
  }

  // ---- records ----------------------------------------------------------------------------------

  record(kind, entry) {
    const line = JSON.stringify(Object.assign({ receivedAt: new Date().toISOString() }, entry));
    fs.appendFileSync(path.join(this.recordDir, kind + '.jsonl'), line + '\n');
  }

  records(kind) {
    const file = path.join(this.recordDir, path.basename(kind) + '.jsonl');
    if (!fs.existsSync(file)) return [];
    return fs.readFileSync(file, 'utf8').split('\n').filter(Boolean).map((l) => JSON.parse(l));
  }
}

/** Each folder data/apps/<appId>/ holds app.json, the configuration set files (configset/) and the
 * documents the backend creates in the sync database when the app is installed (sync/*.json). */
function loadApps(appsDir) {
  if (!fs.existsSync(appsDir)) return [];
  return fs.readdirSync(appsDir).filter((d) => fs.existsSync(path.join(appsDir, d, 'app.json'))).map((d) => {
    const app = JSON.parse(fs.readFileSync(path.join(appsDir, d, 'app.json'), 'utf8'));
    app.appId = app.appId || d;
    app.dir = path.join(appsDir, d);
    return app;
  });
}

module.exports = { Store, MAX_FAILED_LOGINS };
