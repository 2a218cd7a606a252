// The mraid object of ad pages (MRAID 2.0), backed by the SDK's window.mraidBridge.
(function() {
    if (window.mraid || !window.mraidBridge) {
        return;
    }
    var bridge = window.mraidBridge;
    var listeners = {};
    var expandProperties = { width: -1, height: -1, useCustomClose: false, isModal: true };
    var resizeProperties = null;
    window.mraid = {
        getVersion: function() { return "2.0"; },
        getState: function() { return bridge.getState(); },
        getPlacementType: function() { return bridge.getPlacementType(); },
        isViewable: function() { return bridge.isViewable(); },
        supports: function(feature) { return bridge.supports(feature); },
        getMaxSize: function() { return JSON.parse(bridge.getMaxSize()); },
        getScreenSize: function() { return JSON.parse(bridge.getScreenSize()); },
        getDefaultPosition: function() { return JSON.parse(bridge.getDefaultPosition()); },
        addEventListener: function(event, listener) {
            (listeners[event] = listeners[event] || []).push(listener);
        },
        removeEventListener: function(event, listener) {
            var list = listeners[event] || [];
            for (var i = list.length - 1; i >= 0; i--) {
                if (!listener || list[i] === listener) {
                    list.splice(i, 1);
                }
            }
        },
        open: function(url) { bridge.open(url); },
        close: function() { bridge.close(); },
        expand: function(url) { bridge.expand(url || null); },
        resize: function() { bridge.resize(); },
        useCustomClose: function(custom) {
            expandProperties.useCustomClose = !!custom;
            bridge.useCustomClose(!!custom);
        },
        getExpandProperties: function() { return expandProperties; },
        setExpandProperties: function(properties) {
            for (var key in properties) {
                expandProperties[key] = properties[key];
            }
            if ("useCustomClose" in properties) {
                bridge.useCustomClose(!!properties.useCustomClose);
            }
        },
        getResizeProperties: function() { return resizeProperties; },
        setResizeProperties: function(properties) {
            resizeProperties = properties;
            bridge.setResizeProperties(JSON.stringify(properties));
        },
        _fire: function(event) {
            var args = Array.prototype.slice.call(arguments, 1);
            var list = (listeners[event] || []).slice();
            for (var i = 0; i < list.length; i++) {
                list[i].apply(null, args);
            }
        }
    };
})();
