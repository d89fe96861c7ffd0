// Background page of the bundled protection: loads the filter lists, blocks matching requests,
// stops insecure sub-requests and third-party cookies, and reports to the app over the native port.
"use strict";

const lists = [
  { kind: "video", text: typeof UBLOCK_VIDEO === "string" ? UBLOCK_VIDEO : null },
  { kind: "ad", text: typeof EASYLIST === "string" ? EASYLIST : null },
  { kind: "tracker", text: typeof EASYPRIVACY === "string" ? EASYPRIVACY : null }
];
const rules = new Map(); // host -> kind of the first list that names it
const paused = new Set(); // page hosts whose ad, tracker and video blocking is paused
const tabs = new Map(); // tabId -> { url, host, items: Map of "kind|host|detail" -> item }
let blocked = 0, cookies = 0, port = null;

// Reads "||host^" rules; "!" comments and other syntax are passed over. True when a rule loaded.
function load(list) {
  let count = 0;
  for (let line of (list.text || "").split("\n")) {
    let rule = /^\|\|([a-z0-9.-]+)\^$/.exec(line.trim());
    if (!rule) continue;
    count++;
    if (!rules.has(rule[1])) rules.set(rule[1], list.kind);
  }
  return count > 0;
}
const loaded = lists.map(load);
const video = loaded[0], ready = loaded[1] && loaded[2];

function hostOf(url) {
  let match = /^[a-z][a-z0-9+.-]*:\/\/(?:[^@\/?#]*@)?([^:\/?#]*)/i.exec(url);
  return match ? match[1].toLowerCase() : "";
}

// The kind of the rule that names this host or a domain above it.
function kindOf(host) {
  for (let name = host; name; name = name.indexOf(".") < 0 ? "" : name.slice(name.indexOf(".") + 1)) {
    if (rules.has(name)) return rules.get(name);
  }
  return null;
}

function site(host) { return host.split(".").slice(-2).join("."); }

function state(type) {
  return { type, ready, blocked, cookies, classified: true, video,
    videoError: video ? "" : "The video-ad filters could not be loaded." };
}

function send(message) { if (port) port.postMessage(message); }

function report(tabId) {
  let tab = tabs.get(tabId);
  if (tab) send({ type: "report", tabId, url: tab.url, items: Array.from(tab.items.values()) });
}

function note(tabId, kind, host, detail) {
  let tab = tabs.get(tabId);
  if (!tab) return;
  let key = kind + "|" + host + "|" + detail;
  let item = tab.items.get(key) || { kind, host, detail, count: 0 };
  item.count++;
  tab.items.set(key, item);
  report(tabId);
}

browser.webRequest.onBeforeRequest.addListener(details => {
  let host = hostOf(details.url);
  if (details.type === "main_frame") {
    tabs.set(details.tabId, { url: details.url, host, items: new Map() });
    report(details.tabId);
    return {};
  }
  if (/^http:/i.test(details.url)) {
    note(details.tabId, "insecure", host, details.type);
    return { cancel: true };
  }
  let tab = tabs.get(details.tabId);
  let kind = kindOf(host);
  if (!kind || (tab && paused.has(tab.host))) return {};
  blocked++;
  note(details.tabId, kind, host, details.type);
  send(state("counts"));
  return { cancel: true };
}, { urls: ["<all_urls>"] }, ["blocking"]);

browser.webRequest.onHeadersReceived.addListener(details => {
  let tab = tabs.get(details.tabId), host = hostOf(details.url);
  if (!tab || details.type === "main_frame" || site(host) === site(tab.host)) return {};
  let headers = details.responseHeaders.filter(header => header.name.toLowerCase() !== "set-cookie");
  if (headers.length === details.responseHeaders.length) return {};
  cookies++;
  note(details.tabId, "cookie", host, "set");
  send(state("counts"));
  return { responseHeaders: headers };
}, { urls: ["<all_urls>"] }, ["blocking", "responseHeaders"]);

function connect() {
  port = browser.runtime.connectNative("fensatoProtection");
  port.onMessage.addListener(message => {
    if (message.type === "toggle" && typeof message.host === "string") {
      if (paused.has(message.host)) paused.delete(message.host); else paused.add(message.host);
    } else if (message.type === "clear") {
      blocked = cookies = 0;
      paused.clear();
      tabs.clear();
      send(state("counts"));
    }
  });
  send(state("ready"));
}
connect();
