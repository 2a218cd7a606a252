// Reports where the inline ad fragment sits in the page to the app (JSWebInterface.onImageSizeKnown).
function getInlineFragmentOffset() {
    var el = document.getElementById('inline_fragment');
    if (!el || !window.JSWebInterface) return;
    var r = el.getBoundingClientRect();
    var y = window.pageYOffset || document.documentElement.scrollTop;
    var x = window.pageXOffset || document.documentElement.scrollLeft;
    JSWebInterface.onImageSizeKnown(JSON.stringify({top: r.top + y, bottom: r.bottom + y, left: r.left + x, right: r.right + x}));
}

// The page can be scrolled to the ad: measure its slot again.
function canShowAd() {
    getInlineFragmentOffset();
}

// isMraidAd: the app lays its own ad view over the fragment, which only keeps the space.
function bodyOnLoad(isMraidAd) {
    getInlineFragmentOffset();
}
