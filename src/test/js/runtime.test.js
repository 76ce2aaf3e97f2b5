// The web runtime under jsdom, with a stand-in nativeUIEngine that answers as NativeUIProjection does.
const { test } = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const { JSDOM } = require('jsdom');

const source = fs.readFileSync(path.join(__dirname, '../../main/assets/native-ui-engine.js'), 'utf8');

function page({ shown = true, failedFallback = 'web', update = [], match = {} } = {}) {
  const { window } = new JSDOM('<div id="native-ui"></div>', { url: 'https://localhost/', runScripts: 'outside-only', pretendToBeVisual: true });
  const element = window.document.getElementById('native-ui');
  let top = 20;
  element.getBoundingClientRect = () => ({ left: 10, top, right: 110, bottom: top + 50, width: 100, height: 50 });
  window.HTMLImageElement.prototype.getBoundingClientRect = function () {
    const left = 10 + parseFloat(this.style.left);
    return { left, top: top + parseFloat(this.style.top), width: parseFloat(this.style.width), height: parseFloat(this.style.height) };
  };
  const sent = [];
  window.nativeUIEngine = {
    postMessage(json) {
      const { key, request } = JSON.parse(json);
      assert.match(key, /^p1:[a-z0-9]+:\d+$/);
      sent.push(request);
      const answers = {
        connect: { destination: 'native' },
        prepare: { token: `token${request.revision}`, parts: [{ ids: ['view'], url: 'file:///view.png', x: 12, y: 24, width: 90, height: 40 }] },
        cover: { shown },
        restore: { shown: true },
      };
      setTimeout(() => window.WebViewNativeUIEngineRuntime.receive('p1', key, answers[request.action] || {}, null));
    },
  };
  window.eval(source);
  const runtime = window.WebViewNativeUIEngineRuntime;
  runtime.start({
    runtime: 'cordova', id: 'p1', plugin: 'Example', projectionSelector: '#native-ui', captureDelayMs: 5,
    receiveListeners: { update, projection: { native: [], web: [], none: [] }, match }, failedFallback, captureMode: 'view',
  });
  const scroll = (by) => {
    top -= by;
    window.document.dispatchEvent(new window.Event('scroll'));
  };
  return { window, element, runtime, sent, scroll, actions: () => sent.map((request) => request.action) };
}

async function until(check) {
  for (let i = 0; i < 200 && !check(); i++) await new Promise((resolve) => setTimeout(resolve, 5));
  assert.ok(check());
}

test('captures, covers during a scroll and restores at its end', async () => {
  const { element, sent, scroll, actions } = page();
  await until(() => actions().includes('prepared'));
  assert.deepStrictEqual(actions(), ['connect', 'prepare', 'prepared']);
  assert.deepStrictEqual(sent[1], { action: 'prepare', ids: ['view'], viewportWidth: 1024, revision: 0 });
  const image = element.querySelector('img');
  assert.strictEqual(image.src, 'file:///view.png');
  assert.deepStrictEqual([image.style.left, image.style.top, image.style.width, image.style.visibility], ['2px', '4px', '90px', 'hidden']);

  scroll(15);
  await until(() => actions().includes('painted'));
  const cover = sent.find((request) => request.action === 'cover');
  assert.deepStrictEqual(cover.parts, [{ ids: ['view'], x: 12, y: 9, width: 90, height: 40 }]);
  assert.strictEqual(image.style.visibility, 'visible');

  await until(() => actions().includes('restored'));
  assert.deepStrictEqual(actions().slice(3), ['cover', 'painted', 'restore', 'resume', 'restored']);
  assert.strictEqual(image.style.visibility, 'hidden');
});

test('an update event releases the token and prepares a higher revision', async () => {
  const { runtime, sent, actions } = page({ update: ['changed'], match: { screen: 1 } });
  await until(() => actions().includes('prepared'));
  runtime.notify('p1', 'changed', { screen: 2 });
  runtime.notify('p1', 'changed', { screen: 1 });
  await until(() => actions().filter((action) => action === 'prepared').length === 2);
  assert.deepStrictEqual(actions().slice(3), ['release', 'prepare', 'prepared']);
  assert.strictEqual(sent[3].token, 'token0');
  assert.strictEqual(sent[4].revision, 1);
});

test('a cover that is not shown hides the images under failedFallback native', async () => {
  const { element, scroll, actions } = page({ shown: false, failedFallback: 'native' });
  await until(() => actions().includes('prepared'));
  scroll(15);
  await until(() => actions().includes('cover'));
  await new Promise((resolve) => setTimeout(resolve, 1));
  assert.strictEqual(element.querySelector('img').style.visibility, 'hidden');
  assert.ok(!actions().includes('painted'));
});

test('hide answers true for a running projection only', async () => {
  const { runtime, actions } = page();
  await until(() => actions().includes('connect'));
  assert.strictEqual(runtime.hide('p1'), true);
  assert.strictEqual(runtime.hide('other'), false);
});
