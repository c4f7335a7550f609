// Stand-in for the SDK's JavaScript bundle (the ad logic the SDK downloads; this copy is packed as the app's
// assets bundle.js + info.json). It implements only what the Kotlin side evaluates: status, the bridge, adService,
// bidTokenService, solriviaFlagsService and adDialog.fire*. Bids come from the ad server at AppData.adServer.
var BUNDLE_VERSION = "1.0.0";

var javaScriptEngineBridge = (function () {
    var queue = [], pending = {}, nextId = 1, waiter = null;
    function flush() {
        if (waiter && queue.length) {
            var w = waiter;
            waiter = null;
            w(JSON.stringify(queue.splice(0)));
        }
    }
    return {
        // Queues a call to a Kotlin module; the promise settles when Kotlin answers through callResult.
        call: function (method, props) {
            return new Promise(function (resolve, reject) {
                var id = nextId++;
                pending[id] = { resolve: resolve, reject: reject };
                queue.push({ id: id, method: method, props: props });
                flush();
            });
        },
        // Answers the queued calls as a JSON array once there is at least one.
        pullMessages: function () {
            return new Promise(function (resolve) {
                waiter = resolve;
                flush();
            });
        },
        callResult: function (result) {
            var p = pending[result.messageId];
            if (!p) return false;
            delete pending[result.messageId];
            if (result.payload && result.payload.error) p.reject(new Error(result.payload.error));
            else p.resolve(result.payload);
            return true;
        }
    };
})();

var solriviaFlagsService = (function () {
    var flags = { bundleVersion: BUNDLE_VERSION };
    return {
        set: function (key, value) { flags[key] = value; },
        get: function (key) { return flags.hasOwnProperty(key) ? String(flags[key]) : null; }
    };
})();

var bidTokenService = (function () {
    var count = 0;
    return {
        get: function (paramsJson) {
            var p = JSON.parse(paramsJson);
            count++;
            return [p.format, p.width + "x" + p.height, p.placementID, count].join(".");
        }
    };
})();

var adService = (function () {
    var adServer = null, requestCount = 0;

    function post(path, body) {
        return javaScriptEngineBridge.call("fetch", {
            resource: adServer + path,
            props: { method: "POST", headers: { "Content-Type": "application/json" }, body: JSON.stringify(body) }
        });
    }

    function report(name, detail) {
        if (!adServer) return true;
        post("/event", { name: name, detail: detail === undefined ? null : detail, ts: Date.now() })
            .then(null, function (e) { console.warn(`event ${name} not sent: ${e.message}`); });
        return true;
    }

    function toLoadResult(response) {
        if (response.status === 204) return { error: "no fill" };
        if (response.status !== 200) return { error: `ad server answered ${response.status}` };
        var bid = JSON.parse(response.body);
        return {
            responseInfo: {
                requestId: bid.requestId, price: bid.price, currency: bid.currency, network: bid.network,
                placementName: bid.placementName, rewarded: bid.rewarded, width: bid.width, height: bid.height,
                expSec: bid.expSec
            },
            scenes: [{ type: "webView", html: bid.adm, baseUrl: "http://localhost" }]
        };
    }

    return {
        init: function (params) {
            if (!/^https?:\/\/\S+$/.test(params.key || "")) {
                return Promise.resolve(JSON.stringify({ error: `invalid key: ${params.key}` }));
            }
            adServer = params.key;
            solriviaFlagsService.set("pluginName", params.pluginName);
            return Promise.resolve("{}");
        },
        load: function (payload) {
            var size = payload.adSize || { width: 0, height: 0 };
            return javaScriptEngineBridge.call("appDataService.getAppData", {})
                .then(function (appData) {
                    adServer = appData.adServer || adServer;
                    if (!adServer) throw new Error("no ad server");
                    return post("/bid", {
                        requestId: `r${Date.now().toString(36)}-${++requestCount}`,
                        placementName: payload.placementName, width: size.width, height: size.height,
                        bidFloor: payload.bidFloor, rewarded: !!payload.rewarded
                    });
                })
                .then(function (response) { return toLoadResult(response); },
                    function (e) { return { error: e.message }; })
                .then(function (result) {
                    report(result.error ? "load-failed" : "load", result.error || result.responseInfo.requestId);
                    return JSON.stringify(result);
                });
        },
        sendEvent: function (name, errorCode, error, detail, ts, source) {
            return report(name, { errorCode: errorCode, error: error, detail: detail, ts: ts, source: source });
        },
        onAdLoad: function () { return report("ad-load"); },
        onAdDisplay: function () { return report("ad-display"); },
        onAdClick: function () { return report("ad-click"); },
        onAdClose: function () { return report("ad-close"); },
        onAdError: function (error) { return report("ad-error", error); },
        onSceneError: function (scene, error) { return report("scene-error", { scene: scene, error: error }); },
        onSceneClick: function (scene, url) { return report("scene-click", { scene: scene, url: url }); },
        onSceneElementClick: function (scene, element) { return report("scene-element-click", { scene: scene, element: element }); },
        notifyBidWin: function (requestId) { return report("bid-win", requestId); },
        notifyBidLoss: function (winner, price, requestId) {
            return report("bid-loss", { requestId: requestId, winner: winner, price: price });
        },
        setDisplayedBid: function (requestId) { return report("bid-displayed", requestId); },
        releaseBid: function (requestId) { return report("bid-release", requestId); },
        onDestroy: function () { return report("destroy"); }
    };
})();

var adDialog = {
    fireClick: function (scene, button) { return adService.sendEvent("dialog-click", undefined, null, JSON.stringify({ scene: scene, button: button })); },
    fireWebViewClick: function (scene, url) { return adService.onSceneClick(scene, url); },
    fireWebViewError: function (scene, error) { return adService.onSceneError(scene, error); },
    fireDialogClose: function () { return adService.onAdClose(); }
};

var status = JSON.stringify({ loaded: true, version: BUNDLE_VERSION });
