// The page half of the native UI engine. NativeUIProjection runs this in the page (as a
// document-start script and once in the current document) and then calls start with its
// configuration. Requests go to the native side on the nativeUIEngine message channel; the native
// side answers by calling receive.
globalThis.WebViewNativeUIEngineRuntime = (() => {
  const projections = new Map();
  const pending = new Map();
  // Made once per document; letters and digits only, so it never holds the key's ":".
  const documentID = Date.now().toString(36) + Math.random().toString(36).slice(2);
  let count = 0;

  function request(state, body) {
    const key = `${state.config.id}:${documentID}:${++count}`;
    return new Promise((resolve, reject) => {
      pending.set(key, { id: state.config.id, resolve, reject });
      globalThis.nativeUIEngine.postMessage(JSON.stringify({ key, request: body }));
    });
  }

  // Motion steps run one after another, each after the answers of the one before.
  function queue(state, step) {
    state.chain = state.chain.then(() => (state.stopped ? undefined : step())).catch(console.error);
    return state.chain;
  }

  const element = (state) => document.querySelector(state.config.projectionSelector);
  const rectOf = (r) => ({ x: r.left, y: r.top, width: r.width, height: r.height });
  const nextFrame = () => new Promise((resolve) => (globalThis.requestAnimationFrame || setTimeout)(() => resolve()));

  function overlaps(state) {
    const node = element(state);
    if (!node) return false;
    const r = node.getBoundingClientRect();
    return r.width > 0 && r.height > 0 && r.right > 0 && r.bottom > 0 && r.left < innerWidth && r.top < innerHeight;
  }

  function placement(state) {
    const r = element(state).getBoundingClientRect();
    const left = Math.max(r.left, 0);
    const top = Math.max(r.top, 0);
    const clip = { x: left, y: top, width: Math.max(Math.min(r.right, innerWidth) - left, 0), height: Math.max(Math.min(r.bottom, innerHeight) - top, 0) };
    return { frame: rectOf(r), clip, viewportWidth: innerWidth };
  }

  // A placement hands the native views over while their web image covers them.
  function withPlacement(state, body) {
    if (state.config.placementHandoff && state.covered && element(state)) body.placement = placement(state);
    return body;
  }

  function showImages(state, shown) {
    for (const image of state.images) image.style.visibility = shown ? 'visible' : 'hidden';
  }

  function drop(state) {
    for (const image of state.images) image.remove();
    state.images = [];
    state.parts = [];
    state.token = null;
    state.covered = false;
    state.moving = false;
  }

  // The parts where the images sit now, in CSS pixels relative to the viewport.
  const partsNow = (state) => state.images.map((image, index) => ({ ids: state.parts[index].ids, ...rectOf(image.getBoundingClientRect()) }));

  function scheduleIdle(state) {
    clearTimeout(state.timer);
    state.timer = setTimeout(() => idle(state), state.config.captureDelayMs);
  }

  function idle(state) {
    if (state.stopped || state.suspended || state.touching) return;
    checkVisibility(state);
    if (state.destination !== 'native') return;
    if (state.moving) {
      state.moving = false;
      queue(state, () => settle(state));
    } else if (!state.token) {
      queue(state, () => capture(state));
    }
    if (state.token) queue(state, () => track(state));
  }

  function checkVisibility(state) {
    const visible = overlaps(state);
    if (visible === state.visible || state.destination === 'none') return;
    state.visible = visible;
    request(state, withPlacement(state, { action: 'visibility', visible })).catch(console.error);
  }

  async function capture(state) {
    const node = element(state);
    if (state.token || state.destination !== 'native' || state.touching || state.moving || state.suspended || !overlaps(state)) return;
    const result = await request(state, { action: 'prepare', ids: ['view'], viewportWidth: innerWidth, revision: state.revision });
    if (!result.token || state.stopped) return;
    const rect = node.getBoundingClientRect();
    if (getComputedStyle(node).position === 'static') node.style.position = 'relative';
    const convert = state.config.runtime === 'capacitor' && globalThis.Capacitor?.convertFileSrc;
    state.token = result.token;
    state.parts = result.parts || [];
    state.images = state.parts.map((part) => {
      const image = document.createElement('img');
      Object.assign(image.style, {
        position: 'absolute', visibility: 'hidden', pointerEvents: 'none', left: `${part.x - rect.left}px`,
        top: `${part.y - rect.top}px`, width: `${part.width}px`, height: `${part.height}px`,
      });
      image.src = convert ? globalThis.Capacitor.convertFileSrc(part.url) : part.url;
      node.appendChild(image);
      return image;
    });
    await Promise.all(state.images.map((image) => image.decode?.().catch(() => undefined)));
    await request(state, { action: 'prepared', token: state.token });
    await track(state);
  }

  // Tells the native side where the element's nearest scrolling ancestor is, so that a drag
  // starting there can cover the native view before the page scrolls.
  async function track(state) {
    const node = element(state);
    if (!state.config.nativeDragHandoff || !node) return;
    const root = document.scrollingElement || document.documentElement;
    let scroller = node.parentElement;
    while (scroller && scroller !== root) {
      const style = getComputedStyle(scroller);
      if (/auto|scroll/.test(style.overflowX + style.overflowY) &&
        (scroller.scrollHeight > scroller.clientHeight || scroller.scrollWidth > scroller.clientWidth)) break;
      scroller = scroller.parentElement;
    }
    if (!scroller) scroller = root;
    const viewport = scroller === root ? { x: 0, y: 0, width: innerWidth, height: innerHeight } : rectOf(scroller.getBoundingClientRect());
    await request(state, {
      action: 'track', viewportWidth: innerWidth,
      gesture: {
        viewport, offsetX: scroller.scrollLeft, offsetY: scroller.scrollTop,
        rangeX: scroller.scrollWidth - scroller.clientWidth, rangeY: scroller.scrollHeight - scroller.clientHeight,
      },
    });
  }

  // Motion start: the web image takes the native view's place.
  async function cover(state) {
    if (!state.token) return;
    const token = state.token;
    showImages(state, true);
    const result = await request(state, { action: 'cover', token, parts: partsNow(state), viewportWidth: innerWidth });
    if (state.token !== token) return;
    if (result.shown) {
      state.covered = true;
      await nextFrame();
      await request(state, { action: 'painted', token });
    } else if (state.config.failedFallback === 'native') {
      showImages(state, false);
    }
  }

  // Motion end: the native view comes back where its image now sits, or the token goes.
  async function settle(state) {
    if (!state.token) return capture(state);
    const token = state.token;
    try {
      const restored = await request(state, withPlacement(state, { action: 'restore', token, parts: partsNow(state), viewportWidth: innerWidth }));
      if (restored.shown) {
        await request(state, { action: 'resume', token });
        state.covered = false;
        showImages(state, false);
        await request(state, { action: 'restored', token });
        return;
      }
    } catch (error) {
      // The token is released below.
    }
    await release(state);
    await capture(state);
  }

  async function release(state) {
    if (!state.token) return;
    const body = withPlacement(state, { action: 'release', token: state.token });
    drop(state);
    const result = await request(state, body);
    if (result.requiresPlacement) await request(state, { ...body, placement: placement(state) });
  }

  async function readValues(state) {
    if (!state.config.values) return;
    const { values = {} } = await request(state, { action: 'values' });
    const node = element(state);
    for (const [name, binding] of Object.entries(state.config.values)) {
      if (node && name in values) node[binding.property || name] = values[name];
    }
  }

  function event(state, name, data) {
    const { update = [], projection = {}, match = {} } = state.config.receiveListeners || {};
    // Every match entry must equal the event's data; a missing key reads as null.
    if (!Object.entries(match).every(([key, expected]) => (data?.[key] ?? null) === expected)) return;
    const destinations = ['native', 'web', 'none'].filter((destination) => (projection[destination] || []).includes(name));
    if (destinations.length === 1) {
      const destination = destinations[0];
      state.destination = destination;
      queue(state, async () => {
        await request(state, { action: 'destination', destination });
        if (destination === 'web') {
          state.moving = false;
          await cover(state);
        } else if (destination === 'none') {
          showImages(state, false);
          state.visible = false;
          await request(state, { action: 'visibility', visible: false });
        } else {
          checkVisibility(state);
          await settle(state);
        }
      });
    }
    if (update.includes(name)) {
      state.revision += 1;
      queue(state, async () => {
        await readValues(state);
        await release(state);
        await capture(state);
      });
    }
  }

  async function connect(state) {
    const { destination } = await request(state, { action: 'connect' });
    state.destination = destination || 'native';
    await readValues(state);
    checkVisibility(state);
    scheduleIdle(state);
  }

  async function start(config) {
    if (projections.has(config.id)) return;
    const state = {
      config, destination: 'native', revision: 0, token: null, parts: [], images: [], chain: Promise.resolve(),
      visible: true, covered: false, moving: false, touching: false, suspended: false, stopped: false,
      width: innerWidth, listeners: [], timer: undefined,
    };
    projections.set(config.id, state);
    if (document.readyState === 'loading') {
      await new Promise((resolve) => document.addEventListener('DOMContentLoaded', resolve, { once: true }));
    }
    const onScroll = () => {
      if (state.stopped || state.suspended) return;
      checkVisibility(state);
      if (state.token && state.destination === 'native' && !state.moving) {
        state.moving = true;
        queue(state, () => cover(state));
      }
      scheduleIdle(state);
    };
    const onResize = () => {
      if (state.stopped || innerWidth === state.width) return;
      state.width = innerWidth;
      queue(state, async () => {
        const body = withPlacement(state, { action: 'reset' });
        drop(state);
        await request(state, body);
        await capture(state);
      });
    };
    document.addEventListener('scroll', onScroll, { capture: true, passive: true });
    addEventListener('resize', onResize);
    state.listeners.push(() => document.removeEventListener('scroll', onScroll, { capture: true }));
    state.listeners.push(() => removeEventListener('resize', onResize));
    const plugin = config.runtime === 'capacitor' && globalThis.Capacitor?.Plugins?.[config.plugin];
    if (plugin) {
      const { update = [], projection = {} } = config.receiveListeners || {};
      const names = new Set([...update, ...(projection.native || []), ...(projection.web || []), ...(projection.none || [])]);
      for (const name of names) {
        const handle = plugin.addListener(name, (data) => event(state, name, data));
        state.listeners.push(() => Promise.resolve(handle).then((it) => it?.remove?.()));
      }
    }
    await connect(state);
  }

  function receive(id, key, value, error) {
    if (key === null) {
      const state = projections.get(id);
      if (!state || state.stopped) return;
      state.touching = value.active === true;
      // Native covered itself for a drag: the page shows the images and claims the cover.
      if (value.precovered !== undefined && value.precovered === state.token && state.destination === 'native') {
        state.moving = true;
        queue(state, () => cover(state));
      }
      if (!state.touching) scheduleIdle(state);
      return;
    }
    const entry = pending.get(key);
    if (!entry) return;
    pending.delete(key);
    if (error !== null && error !== undefined) entry.reject(new Error(error));
    else entry.resolve(value || {});
  }

  function notify(id, name, data) {
    const state = projections.get(id);
    if (state && !state.stopped) event(state, name, data);
  }

  function hide(id) {
    const state = projections.get(id);
    if (!state) return false;
    state.suspended = true;
    state.visible = false;
    state.covered = false;
    state.moving = false;
    clearTimeout(state.timer);
    showImages(state, false);
    return true;
  }

  function show(id) {
    const state = projections.get(id);
    if (!state) return;
    state.suspended = false;
    connect(state).catch(console.error);
  }

  function stop(id) {
    const state = projections.get(id);
    if (!state) return;
    state.stopped = true;
    clearTimeout(state.timer);
    for (const remove of state.listeners) remove();
    drop(state);
    for (const [key, entry] of pending) if (entry.id === id) pending.delete(key);
    projections.delete(id);
  }

  return { start, receive, notify, hide, show, stop };
})();
