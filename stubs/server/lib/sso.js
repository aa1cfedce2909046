/*
 * Stands in for the maker's SSO server (LauncherUrls.getSsoUrl(file) = <base>/sso/<file>):
 * login.json, loginNfc.json, signup.json, reset_password.json, checkticket.json, user.json (GET: trial state,
 * PUT: password change), save_eula.json and api/general/now. Answers are computed from the request
 * and the users in data/users.json: a wrong password is refused (code 3), an unknown user is not
 * found (code 1), a disabled account or too many failed attempts (for 15 minutes) give code 4, an expired password
 * code 30; a ticket handed out by a login is what checkticket.json and the backend accept. reset_password.json
 * records the mail it would send (kind password-reset: the link with a reset ticket); that ticket passes
 * checkticket.json and one password change (PUT user.json).
 */
'use strict';

const crypto = require('crypto');
const express = require('express');
const { MAX_FAILED_LOGINS } = require('./store');

/** A login answer as LoginClient.login/loginNfc read it (object "loginStatus"). username is the name the user
 * logged in with (user name or e-mail address): GnLogin keeps the user locally under that answer and finds them
 * there by the name typed for an offline login. */
function loginStatus(store, user, code, description, name) {
  const ok = code === '0';
  const status = {
    code,
    error: ok ? '' : 'fail',
    errorDescription: description,
    userId: ok ? user.userId : -1,
    username: user ? name || user.username : '',
    ticket: ok ? store.issueTicket(user, name) : '',
    role: user ? user.role || 'user' : '',
    passwordDaysLeft: user ? store.passwordDaysLeft(user) : 0,
    minSecurity: user ? !!user.minSecurity : false,
    obrolioGtcAccepted: user ? eulaAccepted(user) : false,
    accStatus: user ? user.accountStatus || 'ACTIVE' : '',
    language: { resourceId: user ? user.language || 'en' : 'en' },
  };
  if (user && store.eula) status.obrolioGtc = store.eula;
  if (user && user.passwordChangedAt) {
    status.lastPasswordChange = { timestamp: user.passwordChangedAt, type: 'PasswordChange', data: {} };
  }
  return { loginStatus: status };
}

function eulaAccepted(user) {
  return user.eulaAccepted !== null ? user.eulaAccepted : !!user.obrolioGtcAccepted;
}

/** Checks a found user's state and password; counts failed attempts. */
function authenticate(store, user, passwordOk) {
  if (!user) return ['1', 'user not found'];
  if (store.isDisabled(user)) return ['4', 'account ' + user.accountStatus.toLowerCase()];
  if (store.isLockedOut(user)) return ['4', 'too many failed login attempts'];
  if (!passwordOk) {
    user.failedLogins += 1;
    user.lastFailedLogin = Date.now();
    return ['3', 'wrong credentials (' + (MAX_FAILED_LOGINS - user.failedLogins) + ' attempts left)'];
  }
  if (store.passwordDaysLeft(user) <= 0) return ['30', 'password expired'];
  user.failedLogins = 0;
  return ['0', ''];
}

function parseJson(text) {
  try {
    return JSON.parse(text);
  } catch (e) {
    return null;
  }
}

// The reset link the SSO mails: its public host, where the launcher's manifest takes the link in (StartActivity's
// VIEW filter) and LayoutActivity.handleResetIntent reads the ticket after "ticket=".
const RESET_LINK = 'https://sso.company.example/resetPassword?ticket=';
const RESET_TICKET_LIFETIME_MS = 24 * 3600 * 1000;

module.exports = function sso(store) {
  const router = express.Router();
  const resetTickets = new Map(); // reset ticket -> { userId, expires }: good for one password update

  /** The user of a login ticket or of an unused, unexpired reset ticket. */
  function ticketUser(authorization) {
    const entry = resetTickets.get(String(authorization || '').trim());
    return store.userByTicket(authorization) || (entry && entry.expires >= Date.now() ? store.userById(entry.userId) : null);
  }
  // The launcher sends JSON, and for loginNfc.json / reset_password.json a bare string, all
  // labelled application/json: read every body as text.
  router.use(express.text({ type: () => true, limit: '1mb' }));

  router.post('/login.json', (req, res) => {
    const body = parseJson(req.body) || {};
    const user = store.userByName(body.username);
    const [code, description] = authenticate(store, user, user && body.password === user.password);
    store.record('sso-login', { username: body.username || null, code });
    res.json(loginStatus(store, user, code, description, String(body.username || '').trim()));
  });

  router.post('/loginNfc.json', (req, res) => {
    const token = String(req.body || '').trim();
    const user = store.userByNfc(token);
    const [code, description] = authenticate(store, user, !!user);
    store.record('sso-login', { nfc: token ? token.slice(0, 4) + '…' : null, code });
    res.json(loginStatus(store, user, code, description));
  });

  // Sign-up by e-mail (SignUpActivity): a new name gets an account on trial and a ticket, a name
  // already taken code 9.
  router.post('/signup.json', (req, res) => {
    const body = parseJson(req.body) || {};
    const username = String(body.username || '').trim();
    if (!username || !body.password || body.privacyPolicyAccepted !== true) {
      res.json(loginStatus(store, null, '3', 'user name, password and the privacy policy are needed'));
      return;
    }
    const taken = !!store.userByName(username);
    const user = taken ? null : store.addUser(username, String(body.password));
    store.record('signup', { username, code: taken ? '9' : '0' });
    res.json(taken ? loginStatus(store, null, '9', 'user already exists') : loginStatus(store, user, '0', ''));
  });

  router.post('/reset_password.json', (req, res) => {
    const body = String(req.body || '').trim();
    const parsed = parseJson(body);
    const username = parsed && typeof parsed === 'object' ? parsed.username : body;
    const user = store.userByName(username);
    if (!user) {
      store.record('password-reset', { username, known: false });
      res.json({ status: { code: '1', error: 'fail', data: 'user ' + username + ' not found' } });
    } else {
      const ticket = 'RT-' + crypto.randomBytes(16).toString('hex');
      resetTickets.set(ticket, { userId: user.userId, expires: Date.now() + RESET_TICKET_LIFETIME_MS });
      // the mail it would send: to the user's address, with the link
      store.record('password-reset', { username, known: true, userId: user.userId, to: user.email || user.username, link: RESET_LINK + ticket });
      user.failedLogins = 0;
      res.json({ status: { code: '0', error: '', data: 'a reset link was sent to ' + (user.email || user.username) } });
    }
  });

  router.get('/checkticket.json', (req, res) => {
    const user = ticketUser(req.get('Authorization'));
    if (!user || store.isDisabled(user)) {
      res.status(401).json({ checkTicketStatus: { code: '2', error: 'fail', errorDescription: 'invalid ticket', userId: -1 } });
      return;
    }
    res.json({ checkTicketStatus: { code: '0', error: '', errorDescription: '', userId: user.userId } });
  });

  // GET: the account and trial state GnLogin checks (TrialUser); PUT: a password change.
  router.get('/user.json', (req, res) => {
    const user = store.userByTicket(req.get('Authorization'));
    if (!user) {
      res.status(401).json({ status: { code: '2', error: 'fail' } });
      return;
    }
    const trialEnd = store.trialEnd(user);
    res.json({ accountStatus: user.accountStatus || 'ACTIVE', trialCustomer: !!user.trialCustomer, trialEnd });
  });

  router.put('/user.json', (req, res) => {
    const user = ticketUser(req.get('Authorization'));
    const body = parseJson(req.body) || {};
    if (!user || String(body.userId) !== String(user.userId)) {
      res.status(401).json({ status: { code: '2', error: 'fail' } });
      return;
    }
    if (!body.password || String(body.password).length < 6) {
      res.json({ status: { code: '5', error: 'fail', data: 'password too short' } });
      return;
    }
    user.password = String(body.password);
    user.passwordChangedAt = Date.now();
    resetTickets.delete(String(req.get('Authorization') || '').trim());
    store.record('password-change', { userId: user.userId });
    res.json({ status: { code: '0', error: '' } });
  });

  router.post('/save_eula.json', (req, res) => {
    const user = store.userByTicket(req.get('Authorization'));
    const body = parseJson(req.body) || {};
    if (!user) {
      res.status(401).json({ status: { code: '2', error: 'fail' } });
      return;
    }
    user.eulaAccepted = body.accepted === true;
    store.record('eula', { userId: user.userId, accepted: user.eulaAccepted });
    res.json({ status: { code: '0', error: '', data: user.eulaAccepted ? 'accepted' : 'refused' } });
  });

  // CouchbaseRequestDao.syncTimeFromServer reads the body as a plain number.
  router.get('/api/general/now', (req, res) => {
    res.type('text/plain').send(String(Date.now()));
  });

  return router;
};
