globalThis.WebViewNativeUIEngineRuntime = { start: async () => {} };
