// Applies the stylesheet's story padding and link style to the article page (called by FlexibleUiHandler).
function setBodyPadding(top, right, bottom, left, hasHeader, notFirst) {
    var s = document.body.style;
    s.paddingTop = (hasHeader && notFirst) ? '0px' : top;
    s.paddingRight = right;
    s.paddingBottom = (hasHeader && !notFirst) ? '0px' : bottom;
    s.paddingLeft = left;
}

function setATagStyle(decoration, color, background) {
    var links = document.getElementsByTagName('a');
    for (var i = 0; i < links.length; i++) {
        if (decoration) links[i].style.textDecoration = decoration;
        if (color) links[i].style.color = color;
        if (background) links[i].style.backgroundColor = background;
    }
}
