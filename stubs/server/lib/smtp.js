/*
 * Stands in for the SMTP server the launcher sends bug reports and its other non-customer mail to
 * (app.mail.MailSender.sendSmtp: preferences PREF_KEY_SMTP_HOST / PREF_KEY_SMTP_PORT, default
 * 127.0.0.1:2525, no TLS, no authentication). A plain SMTP receiver (RFC 5321: EHLO/HELO, MAIL,
 * RCPT, DATA, RSET, NOOP, QUIT) on node's 'net'. A recipient that is no address (local@domain) is
 * refused with 550. Each mail taken is recorded (records/smtp.jsonl, /_stubs/records/smtp) with its
 * envelope (from, to), its subject, its body (the first text part, transfer encoding undone) and
 * the names of its attachments.
 */
'use strict';

const net = require('net');

const ADDRESS = /^[^\s@<>()",;]+@[^\s@<>()",;]+$/;

/** "MAIL FROM:<a@b> SIZE=10" -> "a@b" (null when there is no <...> or bare address). */
function pathArgument(line) {
  const m = /^[A-Z]+ (?:FROM|TO):\s*(?:<([^>]*)>|(\S+))/i.exec(line);
  return m ? (m[1] !== undefined ? m[1] : m[2]) : null;
}

/** Unfolded headers (lower-case names) and body of a MIME entity. */
function splitEntity(text) {
  const end = text.search(/\r?\n\r?\n/);
  const head = end < 0 ? text : text.slice(0, end);
  const body = end < 0 ? '' : text.slice(end).replace(/^\r?\n\r?\n/, '');
  const headers = {};
  for (const line of head.replace(/\r?\n[ \t]+/g, ' ').split(/\r?\n/)) {
    const i = line.indexOf(':');
    if (i > 0) headers[line.slice(0, i).trim().toLowerCase()] = line.slice(i + 1).trim();
  }
  return { headers, body };
}

function param(header, name) {
  const m = new RegExp(name + '="?([^";]+)"?', 'i').exec(header || '');
  return m ? m[1] : null;
}

function decodeBody(entity) {
  const encoding = (entity.headers['content-transfer-encoding'] || '').toLowerCase();
  const charset = (param(entity.headers['content-type'], 'charset') || 'utf-8').toLowerCase();
  let bytes;
  if (encoding === 'base64') {
    bytes = Buffer.from(entity.body.replace(/\s+/g, ''), 'base64');
  } else if (encoding === 'quoted-printable') {
    const qp = entity.body.replace(/=\r?\n/g, '');
    const out = [];
    for (let i = 0; i < qp.length; i++) {
      if (qp[i] === '=' && /^[0-9A-Fa-f]{2}$/.test(qp.slice(i + 1, i + 3))) {
        out.push(parseInt(qp.slice(i + 1, i + 3), 16));
        i += 2;
      } else {
        out.push(qp.charCodeAt(i) & 0xff);
      }
    }
    bytes = Buffer.from(out);
  } else {
    bytes = Buffer.from(entity.body, 'latin1');
  }
  return bytes.toString(charset === 'iso-8859-1' || charset === 'latin1' ? 'latin1' : 'utf8').replace(/\r\n/g, '\n').replace(/\n$/, '');
}

/** RFC 2047 encoded words (=?utf-8?B?...?= / ?Q?) in a header. */
function decodeWords(value) {
  return Buffer.from(String(value || ''), 'latin1').toString('utf8').replace(/=\?([^?]+)\?([BbQq])\?([^?]*)\?=/g, (all, charset, kind, text) => {
    const enc = /^(iso-8859-1|latin1)$/i.test(charset) ? 'latin1' : 'utf8';
    if (kind.toUpperCase() === 'B') return Buffer.from(text, 'base64').toString(enc);
    return Buffer.from(text.replace(/_/g, ' ').replace(/=([0-9A-Fa-f]{2})/g, (m, h) => String.fromCharCode(parseInt(h, 16))), 'latin1').toString(enc);
  });
}

/** The first text part as the body, the named parts as attachments. */
function parseMessage(text) {
  const top = splitEntity(text);
  const attachments = [];
  let body = null;
  const walk = (entity) => {
    const type = (entity.headers['content-type'] || 'text/plain').toLowerCase();
    const boundary = param(entity.headers['content-type'], 'boundary');
    if (type.startsWith('multipart/') && boundary) {
      const parts = entity.body.split(new RegExp('\\r?\\n?--' + boundary.replace(/[.*+?^${}()|[\]\\]/g, '\\$&') + '(?:--)?[ \\t]*\\r?\\n?'));
      for (const part of parts.slice(1)) {
        if (part.trim()) walk(splitEntity(part));
      }
      return;
    }
    const name = param(entity.headers['content-disposition'], 'filename') || param(entity.headers['content-type'], 'name');
    if (name) {
      attachments.push(decodeWords(name));
    } else if (body === null && type.startsWith('text/')) {
      body = decodeBody(entity);
    }
  };
  walk(top);
  return { headers: top.headers, body: body || '', attachments };
}

module.exports = function smtp(store, port, host) {
  const server = net.createServer((socket) => {
    socket.setEncoding('latin1'); // bytes kept as they came; decoded per part
    let buffer = '';
    let envelope = { from: null, to: [] };
    let data = null; // lines of the message while in DATA
    const reply = (line) => socket.write(line + '\r\n');
    reply('220 127.0.0.1 ESMTP obrolio stand-in');

    const take = (lines) => {
      const message = parseMessage(lines.join('\r\n'));
      const entry = {
        from: envelope.from,
        to: envelope.to,
        headerFrom: decodeWords(message.headers.from),
        headerTo: decodeWords(message.headers.to),
        subject: decodeWords(message.headers.subject),
        body: message.body,
        attachments: message.attachments,
      };
      store.record('smtp', entry);
    };

    const command = (line) => {
      const verb = line.slice(0, 4).toUpperCase();
      if (verb === 'EHLO') {
        reply('250-127.0.0.1 greets ' + line.slice(5).trim());
        reply('250-8BITMIME');
        reply('250 SIZE 20971520');
      } else if (verb === 'HELO') {
        reply('250 127.0.0.1');
      } else if (verb === 'MAIL') {
        const from = pathArgument(line);
        if (from === null) return reply('501 syntax: MAIL FROM:<address>');
        envelope = { from, to: [] };
        reply('250 sender ok');
      } else if (verb === 'RCPT') {
        if (envelope.from === null) return reply('503 MAIL first');
        const to = pathArgument(line);
        if (!to || !ADDRESS.test(to)) return reply('550 no such address <' + (to || '') + '>');
        envelope.to.push(to);
        reply('250 recipient ok');
      } else if (verb === 'DATA') {
        if (envelope.to.length === 0) return reply('503 RCPT first');
        data = [];
        reply('354 end data with <CR><LF>.<CR><LF>');
      } else if (verb === 'RSET') {
        envelope = { from: null, to: [] };
        reply('250 reset');
      } else if (verb === 'NOOP') {
        reply('250 ok');
      } else if (verb === 'QUIT') {
        reply('221 bye');
        socket.end();
      } else {
        reply('502 command not implemented');
      }
    };

    socket.on('data', (chunk) => {
      buffer += chunk;
      let i;
      while ((i = buffer.indexOf('\n')) >= 0) {
        const line = buffer.slice(0, i).replace(/\r$/, '');
        buffer = buffer.slice(i + 1);
        if (data !== null) {
          if (line === '.') {
            take(data);
            data = null;
            envelope = { from: null, to: [] };
            reply('250 queued');
          } else {
            data.push(line.startsWith('..') ? line.slice(1) : line);
          }
        } else {
          command(line);
        }
      }
    });
    socket.on('error', () => socket.destroy());
  });
  return new Promise((resolve, reject) => server.listen(port, host, () => resolve(server)).on('error', reject));
};
