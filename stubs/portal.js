// Stand-in for the provider's customer portal (https://portal.isp.example/), which cannot be had here:
// a small working replacement for tests and the launcher. It answers the calls the app makes
// (../shared/portal-api.md) from portal-data.json and keeps sessions, plan changes, read messages,
// paid invoices and QRIS charges in memory. Start: node stubs/portal.js (port 443, or PORTAL_PORT).
'use strict';
const https = require('https'), fs = require('fs'), path = require('path'), crypto = require('crypto');

const HOME = 'https://portal.isp.example', SESSION_SECONDS = 7 * 86400, QRIS_MINUTES = 15;
const data = JSON.parse(fs.readFileSync(path.join(__dirname, 'portal-data.json'), 'utf8'));
const sessions = new Map(), charges = new Map();
const plan = id => data.servicePlans.find(p => p.id === id);
const gross = p => Math.round(Number(p.price || p.selling_price) * (100 + p.ppn_percent) / 100);

// Monthly invoices, newest first: the current month's is open, the older ones are paid.
for (const c of data.customers) {
  const [year, month] = data.billingMonth.split('-').map(Number), p = plan(c.accounts[0].plan_id);
  c.invoices = Array.from({ length: c.invoiceCount }, (_, i) => {
    const day = new Date(Date.UTC(year, month - 1 - i, 1)).toISOString().slice(0, 10);
    return { invoice_number: `INV-${day.slice(0, 7).replace('-', '')}-${c.customer_code}`, total_amount: String(gross(p)),
      plan_name: p.name, status: i === 0 ? 'unpaid' : 'paid', created_at: day };
  });
}

const profile = c => ({ full_name: c.full_name, customer_code: c.customer_code, phone: c.phone, whatsapp: c.whatsapp, email: c.email,
  address: c.address, regency_name: c.regency_name, balance: c.balance, profile_incomplete: c.profile_incomplete });
const service = a => { const p = plan(a.plan_id); return { service_plan_name: p.name, username: a.username, download_speed: p.download_speed, upload_speed: p.upload_speed }; };

// QRIS payload (EMVCo merchant-presented): tag-length-value fields closed by a CRC-16/CCITT-FALSE.
const tlv = (id, value) => id + String(value.length).padStart(2, '0') + value;
function crc16(text) {
  let crc = 0xffff;
  for (const byte of Buffer.from(text)) {
    crc ^= byte << 8;
    for (let i = 0; i < 8; i++) crc = crc & 0x8000 ? ((crc << 1) ^ 0x1021) & 0xffff : (crc << 1) & 0xffff;
  }
  return crc.toString(16).toUpperCase().padStart(4, '0');
}
function qris(code, amount) {
  const m = data.merchant, payload = tlv('00', '01') + tlv('01', '12') + tlv('26', tlv('00', 'ID.CO.QRIS.WWW') + tlv('01', m.pan)) +
    tlv('52', '4899') + tlv('53', '360') + tlv('54', amount) + tlv('58', 'ID') + tlv('59', m.name) + tlv('60', m.city) + tlv('62', tlv('01', code)) + '6304';
  return payload + crc16(payload);
}
const charge = ch => {
  if (ch.status === 'pending' && Date.now() > Date.parse(ch.expires_at)) ch.status = 'expired';
  return { payment_code: ch.payment_code, amount: ch.amount, qr_string: ch.qr_string, status: ch.status, expires_at: ch.expires_at };
};

function send(res, status, body, cookie) {
  const headers = { 'Content-Type': 'application/json; charset=utf-8', Connection: 'close' };
  if (cookie) headers['Set-Cookie'] = cookie;
  res.writeHead(status, headers); res.end(JSON.stringify(body));
}
const fail = (res, status, error) => send(res, status, { ok: false, error });

function route(method, url, body, c, sid, res) {
  const key = method + ' ' + url.pathname, query = name => url.searchParams.get(name);
  if (key === 'GET /api/health') return send(res, 200, { ok: true });
  // A static file: only the version fields, no ok flag.
  if (key === 'GET /static/downloads/wifiku-version.json') {
    const u = data.update, apk = `wifiku-${u.versionName}.apk`;
    return send(res, 200, { versionCode: u.versionCode, versionName: u.versionName, apkUrl: `${HOME}/static/downloads/${apk}`,
      notes: u.notes, sha256: crypto.createHash('sha256').update(apk).digest('hex') });
  }
  if (key === 'POST /api/login') {
    const found = data.customers.find(x => x.customer_code === String(body.customer_code || '').trim() && x.password === body.password);
    if (!found) return fail(res, 401, 'Kode pelanggan atau password salah.');
    const id = crypto.randomBytes(18).toString('hex'); sessions.set(id, found);
    return send(res, 200, { ok: true, customer: profile(found) }, `portal.sid=${id}; Max-Age=${SESSION_SECONDS}; Path=/; HttpOnly; Secure`);
  }
  if (key === 'GET /api/me') return send(res, 200, c ? { ok: true, authenticated: true, customer: profile(c), supportWhatsapp: data.supportWhatsapp } : { ok: true, authenticated: false });
  // The payment network's notice that a charge was paid in a bank app.
  if (key === 'POST /api/qris/callback') {
    const ch = charges.get(body.payment_code);
    if (!ch) return fail(res, 404, 'Kode pembayaran tidak dikenal.');
    if (body.status !== 'paid' || charge(ch).status !== 'pending') return fail(res, 409, 'Status pembayaran tidak dapat diubah.');
    ch.status = 'paid'; ch.invoice.status = 'paid';
    ch.customer.payments.unshift({ payment_code: ch.payment_code, total_amount: ch.amount, status: 'paid', paid_at: new Date().toISOString() });
    return send(res, 200, { ok: true });
  }
  if (!c) return fail(res, 401, 'Sesi tidak ditemukan. Silakan masuk kembali.');
  const open = c.invoices.find(i => i.status !== 'paid'), first = c.accounts[0];
  switch (key) {
    case 'POST /api/logout': sessions.delete(sid); return send(res, 200, { ok: true }, 'portal.sid=; Max-Age=0; Path=/');
    case 'GET /api/dashboard': return send(res, 200, { ok: true, customer: { full_name: c.full_name, customer_code: c.customer_code },
      billingInfo: { service_name: plan(first.plan_id).name, total_amount: (open || c.invoices[0]).total_amount, next_billing_date: first.next_billing_ymd,
        last_payment_date: c.payments.length ? c.payments[0].paid_at : null },
      pppoeAccounts: c.accounts.map(a => ({ ...service(a), is_active: a.is_active, payment_status: open ? 'unpaid' : 'paid', next_billing_ymd: a.next_billing_ymd, ont_serial_number: a.ont_serial_number })),
      recentBillPayments: c.payments.slice(0, 5) });
    case 'GET /api/pay-bill': { const bill = open || c.invoices[0];
      return send(res, 200, { ok: true, amount: bill.total_amount, periodMonths: 1, pu: { plan_name: bill.plan_name, username: first.username }, billingStatus: { label: open ? 'Belum lunas' : 'Lunas' } }); }
    case 'GET /api/invoices': { const limit = Math.min(Math.max(parseInt(query('limit'), 10) || 20, 1), 100), offset = Math.max(parseInt(query('offset'), 10) || 0, 0);
      return send(res, 200, { ok: true, invoices: c.invoices.slice(offset, offset + limit), pagination: { hasMore: offset + limit < c.invoices.length } }); }
    case 'GET /api/devices': return send(res, 200, { ok: true, devices: c.accounts.filter(a => a.ont_serial_number).map(a => ({ ont_serial_number: a.ont_serial_number, ...service(a), assigned_ip: a.assigned_ip, genieacs: a.genieacs })) });
    case 'GET /api/service-plans': return send(res, 200, { ok: true, servicePlans: data.servicePlans,
      pppoeAccounts: c.accounts.map(a => ({ id: a.id, ...service(a), is_active: a.is_active, next_billing_date: a.next_billing_ymd })) });
    case 'GET /api/netflazz/catalog': return send(res, 200, c.store ? { ok: true, total: Object.values(c.storeProducts).flat().length, categories: c.storeCategories }
      : { ok: false, error: 'Toko Digital belum aktif untuk akun Anda. Hubungi admin untuk aktivasi.' });
    case 'GET /api/netflazz/products': { const products = c.store && c.storeProducts[query('category')];
      return send(res, 200, products ? { ok: true, products } : { ok: false, error: 'Kategori produk tidak ditemukan.' }); }
    case 'GET /api/profile': return send(res, 200, { ok: true, customer: profile(c) });
    case 'GET /api/inbox': return send(res, 200, { ok: true, unreadCount: c.messages.filter(m => !m.is_read).length,
      messages: c.messages.map(m => ({ id: m.id, is_read: m.is_read, title: m.title, created_at: m.created_at })) });
    case 'POST /api/pay-bill/qris': {
      if (!open) return fail(res, 409, 'Tidak ada tagihan yang perlu dibayar.');
      const code = 'QR' + Date.now().toString(36).toUpperCase() + crypto.randomBytes(2).toString('hex').toUpperCase();
      const ch = { payment_code: code, amount: open.total_amount, qr_string: qris(code, open.total_amount), status: 'pending',
        expires_at: new Date(Date.now() + QRIS_MINUTES * 60000).toISOString(), customer: c, invoice: open };
      charges.set(code, ch); return send(res, 200, { ok: true, payment: charge(ch) });
    }
  }
  let m;
  if (method === 'GET' && (m = /^\/api\/inbox\/(\d+)$/.exec(url.pathname))) {
    const msg = c.messages.find(x => x.id === Number(m[1]));
    if (!msg) return fail(res, 404, 'Pesan tidak ditemukan.');
    msg.is_read = true;
    return send(res, 200, { ok: true, message: { title: msg.title, sender_name: msg.sender_name, created_at: msg.created_at, body: msg.body, message: msg.message } });
  }
  if (method === 'GET' && (m = /^\/api\/pay-bill\/qris\/([A-Z0-9]+)$/.exec(url.pathname))) {
    const ch = charges.get(m[1]);
    return ch && ch.customer === c ? send(res, 200, { ok: true, payment: charge(ch) }) : fail(res, 404, 'Pembayaran tidak ditemukan.');
  }
  if (method === 'POST' && (m = /^\/api\/pppoe\/(\d+)\/switch-plan$/.exec(url.pathname))) {
    const account = c.accounts.find(a => a.id === Number(m[1])), target = plan(Number(body.service_plan_id));
    if (!account || !target) return fail(res, 404, 'Akun layanan atau paket tidak ditemukan.');
    if (target.id === account.plan_id) return fail(res, 400, 'Akun sudah memakai paket ini.');
    account.plan_id = target.id;
    return send(res, 200, { ok: true, message: `Paket akun ${account.username} diubah ke ${target.name}.` });
  }
  fail(res, 404, 'Alamat API tidak ditemukan.');
}

const port = Number(process.env.PORTAL_PORT || 443);
https.createServer({ pfx: fs.readFileSync(path.join(__dirname, 'portal.p12')), passphrase: 'changeit' }, (req, res) => {
  let raw = '';
  req.on('data', chunk => { raw += chunk; });
  req.on('end', () => {
    let body;
    try { body = raw ? JSON.parse(raw) : {}; } catch (e) { return fail(res, 400, 'Format permintaan tidak valid.'); }
    const sid = /(?:^|;\s*)portal\.sid=([^;]+)/.exec(req.headers.cookie || '');
    try { route(req.method, new URL(req.url, HOME), body, sid && sessions.get(sid[1]), sid && sid[1], res); }
    catch (e) { console.error(e); fail(res, 500, 'Kesalahan pada portal.'); }
  });
}).listen(port, '127.0.0.1', () => console.log(`Stand-in portal for ${HOME}/ on 127.0.0.1:${port}`));
