// Stand-in for the two servers the service calls and that can't be reached here, with its state in
// memory: WeChat Work's API (https://qyapi.weixin.qq.com, which the JVM reaches through this server
// as its https proxy; CONNECT requests are handed to an HTTPS server holding a self-signed
// certificate for that host) and the business server (plain HTTP under /gly/, "Name.ihtm" calls).
// Under /client/ it plays the WeChat client: a member signing in, clicking a card's button, adding a
// customer, a member being deleted, a callback URL check; /client/state dumps all it holds.
// Settings: stubs/local.properties. Started by stubs/start.sh.
'use strict';
const crypto = require('crypto');
const fs = require('fs');
const http = require('http');
const https = require('https');
const path = require('path');

const props = {};
for (const line of fs.readFileSync(path.join(__dirname, 'local.properties'), 'utf8').split('\n')) {
    const m = line.match(/^\s*([^#=\s][^=]*)=(.*)$/);
    if (m) props[m[1].trim()] = m[2].trim();
}
const corpid = props['qywx.corpid'];
const service = props['qywx.qywxServerUrl'];
const callbacks = {
    '/customProcessMsg': [props['application.token'], props['application.encodingAESKey']],
    '/externalcontact': [props['externalcontact.token'], props['externalcontact.encodingAESKey']],
    '/sysContacts': [props['addressBook.token'], props['addressBook.encodingAESKey']],
};

const state = {tokens: {}, codes: {}, messages: [], schedules: {}, tagGroups: [], customers: {}, menu: null,
    business: [], pushes: []};
const id = (prefix) => prefix + crypto.randomBytes(6).toString('hex');
const ok = (more) => Object.assign({errcode: 0, errmsg: 'ok'}, more);
const fail = (errcode, errmsg) => ({errcode, errmsg});

// ---- WeChat Work's callback format: AES-256-CBC, PKCS#7 to 32 bytes, SHA-1 signature ----
function encrypt(text, aesKey) {
    const key = Buffer.from(aesKey + '=', 'base64');
    const msg = Buffer.from(text, 'utf8');
    const len = Buffer.alloc(4);
    len.writeUInt32BE(msg.length);
    let plain = Buffer.concat([crypto.randomBytes(16), len, msg, Buffer.from(corpid)]);
    const pad = 32 - plain.length % 32;
    plain = Buffer.concat([plain, Buffer.alloc(pad, pad)]);
    const cipher = crypto.createCipheriv('aes-256-cbc', key, key.subarray(0, 16)).setAutoPadding(false);
    return Buffer.concat([cipher.update(plain), cipher.final()]).toString('base64');
}

function signature(token, timestamp, nonce, encrypted) {
    return crypto.createHash('sha1').update([token, timestamp, nonce, encrypted].sort().join('')).digest('hex');
}

function signedQuery(token, encrypted) {
    const timestamp = String(Math.floor(Date.now() / 1000)), nonce = String(crypto.randomInt(1e9));
    return new URLSearchParams({msg_signature: signature(token, timestamp, nonce, encrypted), timestamp, nonce});
}

function request(url, method, body) {
    return new Promise((resolve, reject) => {
        const req = http.request(url, {method, headers: {'Content-Type': 'text/xml;charset=utf-8'}}, (res) => {
            let data = '';
            res.setEncoding('utf8');
            res.on('data', (c) => data += c);
            res.on('end', () => resolve({status: res.statusCode, body: data}));
        });
        req.on('error', reject);
        req.end(body);
    });
}

// Pushes an event to one of the service's callback URLs, encrypted with that callback's token and key.
async function push(callback, fields) {
    const [token, aesKey] = callbacks[callback];
    const event = Object.assign({ToUserName: corpid, CreateTime: Math.floor(Date.now() / 1000), MsgType: 'event'}, fields);
    const xml = '<xml>' + Object.entries(event).map(([k, v]) =>
        `<${k}>${typeof v === 'number' ? v : `<![CDATA[${v}]]>`}</${k}>`).join('') + '</xml>';
    const encrypted = encrypt(xml, aesKey);
    const body = `<xml><ToUserName><![CDATA[${corpid}]]></ToUserName><Encrypt><![CDATA[${encrypted}]]></Encrypt></xml>`;
    const entry = {callback, event};
    state.pushes.push(entry);
    try {
        const res = await request(`${service}${callback}?${signedQuery(token, encrypted)}`, 'POST', body);
        entry.answer = res;
    } catch (e) {
        entry.answer = {error: e.message};
    }
    return entry;
}

// ---- WeChat Work's API ----
function tagList(filter) {
    const tagIds = filter.tag_id || [], groupIds = filter.group_id || [];
    if (!tagIds.length && !groupIds.length) return state.tagGroups;
    if (groupIds.length) return state.tagGroups.filter((g) => groupIds.includes(g.group_id));
    return state.tagGroups.map((g) => Object.assign({}, g, {tag: g.tag.filter((t) => tagIds.includes(t.id))}))
        .filter((g) => g.tag.length);
}

const now = () => Math.floor(Date.now() / 1000);

const api = {
    'gettoken': (q) => {
        if (q.corpid !== corpid) return fail(40013, 'invalid corpid');
        const app = {[props['application.secret']]: 'application', [props['externalcontact.secret']]: 'externalcontact'}[q.corpsecret];
        if (!app) return fail(40001, 'invalid credential');
        const token = id('token_');
        state.tokens[token] = app;
        return ok({access_token: token, expires_in: 7200});
    },
    'ticket/get': () => ok({ticket: id('ticket_'), expires_in: 7200}),
    'auth/getuserinfo': (q) => {
        const userid = state.codes[q.code];
        if (!userid) return fail(40029, 'invalid code');
        delete state.codes[q.code];
        return ok({userid});
    },
    'menu/create': (q, b) => {
        state.menu = {agentid: q.agentid, menu: b};
        return ok();
    },
    'message/send': (q, b) => {
        const message = Object.assign({msgid: id('msg_')}, b);
        if (b.msgtype === 'template_card') message.response_code = id('resp_');
        state.messages.push(message);
        return ok({msgid: message.msgid, response_code: message.response_code});
    },
    'message/update_template_card': (q, b) => {
        const message = state.messages.find((m) => m.response_code && m.response_code === b.response_code);
        if (!message) return fail(40001, 'invalid response_code');
        message.template_card.button_list = [{text: b.button.replace_name}];
        return ok();
    },
    'message/recall': (q, b) => {
        const message = state.messages.find((m) => m.msgid === b.msgid && !m.recalled);
        if (!message) return fail(40001, 'invalid msgid');
        message.recalled = true;
        return ok();
    },
    'oa/schedule/add': (q, b) => {
        const scheduleId = id('sched_');
        state.schedules[scheduleId] = Object.assign({}, b.schedule, {schedule_id: scheduleId});
        return ok({schedule_id: scheduleId});
    },
    'oa/schedule/update': (q, b) => {
        const scheduleId = b.schedule && b.schedule.schedule_id;
        if (!state.schedules[scheduleId]) return fail(400058, 'invalid schedule_id');
        state.schedules[scheduleId] = b.schedule;
        return ok();
    },
    'oa/schedule/del': (q, b) => {
        if (!state.schedules[b.schedule_id]) return fail(400058, 'invalid schedule_id');
        delete state.schedules[b.schedule_id];
        return ok();
    },
    'externalcontact/get_corp_tag_list': (q, b) => ok({tag_group: tagList(b)}),
    'externalcontact/add_corp_tag': (q, b) => {
        let group = state.tagGroups.find((g) => g.group_id === b.group_id || (b.group_name && g.group_name === b.group_name));
        const isNew = !group;
        if (isNew) {
            if (b.group_id) return fail(40068, 'invalid tag group id');
            group = {group_id: id('grp_'), group_name: b.group_name, create_time: now(), order: b.order || 0, tag: []};
            state.tagGroups.push(group);
        }
        const added = (b.tag || []).map((t) => ({id: id('tag_'), name: t.name, create_time: now(), order: t.order || 0}));
        group.tag.push(...added);
        const events = isNew ? [['tag_group', group.group_id]] : added.map((t) => ['tag', t.id]);
        return [ok({tag_group: Object.assign({}, group, {tag: added})}), events.map(([TagType, Id]) => ({Id, TagType, ChangeType: 'create'}))];
    },
    'externalcontact/edit_corp_tag': (q, b) => {
        const group = state.tagGroups.find((g) => g.group_id === b.id);
        const tag = state.tagGroups.flatMap((g) => g.tag).find((t) => t.id === b.id);
        const item = group || tag;
        if (!item) return fail(40068, 'invalid tagid');
        if (b.name) item[group ? 'group_name' : 'name'] = b.name;
        if (b.order !== undefined && b.order !== null) item.order = b.order;
        return [ok(), [{Id: b.id, TagType: group ? 'tag_group' : 'tag', ChangeType: 'edit'}]];
    },
    'externalcontact/del_corp_tag': (q, b) => {
        const events = [];
        for (const groupId of b.group_id || []) {
            if (state.tagGroups.some((g) => g.group_id === groupId)) events.push({Id: groupId, TagType: 'tag_group', ChangeType: 'delete'});
            state.tagGroups = state.tagGroups.filter((g) => g.group_id !== groupId);
        }
        for (const group of state.tagGroups) {
            for (const tag of group.tag.filter((t) => (b.tag_id || []).includes(t.id))) {
                events.push({Id: tag.id, TagType: 'tag', ChangeType: 'delete'});
            }
            group.tag = group.tag.filter((t) => !(b.tag_id || []).includes(t.id));
        }
        if (!events.length) return fail(40068, 'invalid tagid');
        return [ok(), events];
    },
    'externalcontact/get': (q) => {
        const customer = state.customers[q.external_userid];
        if (!customer) return fail(84061, 'not external contact');
        return ok(customer);
    },
};

function readBody(req) {
    return new Promise((resolve) => {
        const chunks = [];
        req.on('data', (c) => chunks.push(c));
        req.on('end', () => resolve(Buffer.concat(chunks).toString('utf8')));
    });
}

function parseBody(req, text) {
    const type = req.headers['content-type'] || '';
    if (type.includes('application/x-www-form-urlencoded')) return Object.fromEntries(new URLSearchParams(text));
    try {
        return text ? JSON.parse(text) : {};
    } catch (e) {
        return text;
    }
}

function send(res, body) {
    res.writeHead(200, {'Content-Type': 'application/json;charset=UTF-8'});
    res.end(JSON.stringify(body));
}

const httpsServer = https.createServer({
    key: fs.readFileSync(path.join(__dirname, '../target/stub/key.pem')),
    cert: fs.readFileSync(path.join(__dirname, '../target/stub/cert.pem')),
}, async (req, res) => {
    const url = new URL(req.url, 'https://qyapi.weixin.qq.com');
    const q = Object.fromEntries(url.searchParams);
    const name = url.pathname.replace(/^\/cgi-bin\//, '');
    const body = parseBody(req, await readBody(req));
    let answer;
    if (!api[name]) answer = fail(404, 'no such api: ' + url.pathname);
    else if (name !== 'gettoken' && !state.tokens[q.access_token]) answer = fail(40014, 'invalid access_token');
    else answer = api[name](q, body);
    const [reply, events] = Array.isArray(answer) ? answer : [answer, []];
    console.log('wechat', name, JSON.stringify(body), '->', JSON.stringify(reply));
    send(res, reply);
    for (const event of events) {
        await push('/externalcontact', Object.assign({Event: 'change_external_tag'}, event));
    }
});

// ---- the WeChat client's part ----
const client = {
    // a member opens the app: the code that WeChat Work hands the page
    'signin': (q) => {
        const code = id('code_');
        state.codes[code] = q.userid;
        return {code};
    },
    // a member clicks a card's button (task_id, key); the card is found by task_id
    'click': (q) => {
        const card = [...state.messages].reverse().find((m) => m.template_card && m.template_card.task_id === q.task_id);
        return push('/customProcessMsg', {FromUserName: q.userid, Event: 'template_card_event', EventKey: q.key,
            TaskId: q.task_id, CardType: 'button_interaction', ResponseCode: card ? card.response_code : '', AgentID: Number(props['qywx.agentId'])});
    },
    // a member adds a customer
    'addCustomer': (q) => {
        state.customers[q.external_userid] = {
            external_contact: {external_userid: q.external_userid, name: q.name || q.external_userid, type: 1},
            follow_user: [{userid: q.userid, createtime: now()}],
        };
        return push('/externalcontact', {Event: 'change_external_contact', ChangeType: 'add_external_contact',
            UserID: q.userid, ExternalUserID: q.external_userid});
    },
    // a member is deleted from the address book
    'deleteUser': (q) => push('/sysContacts', {Event: 'change_contact', ChangeType: 'delete_user', UserID: q.userid}),
    // WeChat Work checks a callback URL: it must answer the plain echostr
    'checkUrl': async (q) => {
        const callback = q.path || '/customProcessMsg';
        const echostr = id('echo_');
        const encrypted = encrypt(echostr, callbacks[callback][1]);
        const query = signedQuery(callbacks[callback][0], encrypted);
        query.set('echostr', encrypted);
        const res = await request(`${service}${callback}?${query}`, 'GET');
        return {callback, echostr, answer: res.body, ok: res.body === echostr};
    },
    'state': () => state,
};

const httpServer = http.createServer(async (req, res) => {
    const url = new URL(req.url, 'http://localhost');
    const q = Object.fromEntries(url.searchParams);
    const text = await readBody(req);
    if (url.pathname.startsWith('/gly/')) {
        const name = url.pathname.slice(5);
        const body = parseBody(req, text);
        state.business.push({name, method: req.method, query: q, body});
        console.log('business', req.method, name, JSON.stringify(q), JSON.stringify(body));
        return send(res, {stat: 'true', errMsg: '', data: {name, query: q, body}});
    }
    const action = client[url.pathname.replace(/^\/client\//, '')];
    if (!url.pathname.startsWith('/client/') || !action) {
        res.writeHead(404);
        return res.end();
    }
    send(res, await action(Object.assign(q, parseBody(req, text))));
});

httpServer.on('connect', (req, socket, head) => {
    socket.write('HTTP/1.1 200 Connection Established\r\n\r\n');
    if (head && head.length) socket.unshift(head);
    httpsServer.emit('connection', socket);
});

httpServer.listen(Number(props['stub.port']), '127.0.0.1', () => console.log('stand-in listening on', props['stub.port']));
