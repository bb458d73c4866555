(function () {
    if (window.wae && window.wae._bridge) return;
    var wae = window.wae = window.wae || {};
    wae._bridge = window.iwae;

    function noop() {}

    // A page-side object for each Java object: handlers the page sets (onClick, ...) live here,
    // every other name is a call to the Java object.
    function wrap(java) {
        var target = { _java: java, _name: String(java.getJsInterfaceName()) };
        return new Proxy(target, {
            get: function (t, key) {
                if (key in t) return t[key];
                var member = java[key];
                if (typeof member === 'function') {
                    return function () { return member.apply(java, arguments); };
                }
                if (typeof key === 'string' && key.indexOf('on') === 0) return noop;
                return member;
            }
        });
    }

    function dispatch(msg) {
        var name = 'on' + msg.type;
        if (msg.dst) {
            for (var id in wae) {
                var o = wae[id];
                if (/^\d+$/.test(id) && o && o._name === msg.dst && typeof o[name] === 'function') o[name](msg);
            }
        } else if (wae[msg.id] && typeof wae[msg.id][name] === 'function') {
            wae[msg.id][name](msg);
        }
    }

    wae.create = function (name) {
        var java = wae._bridge._create(name);
        if (!java) return null;
        var id = java.getObjectId();
        if (!wae[id]) {
            wae[id] = wrap(java);
            if (name === 'WAE.MessageManager') {
                wae[id].checkMessage = function () {
                    var text;
                    while ((text = String(java.getMessage())) !== '') {
                        dispatch(eval('(' + text + ')'));
                    }
                };
            }
        }
        return wae[id];
    };

    wae.onResume = wae.onResume || noop;
    wae.onPause = wae.onPause || noop;
    wae.onUpdate = wae.onUpdate || noop;
    wae.onScreenOn = wae.onScreenOn || noop;
    wae.onScreenOff = wae.onScreenOff || noop;
})();
