// Stand-in for the maker's article-page package (@elvavia-com/reader-xml-entity), which can't be had here.
// The article reader's page script: shows an article entity or the contents, served by the app
// (/api/document/current/xmlv3/..., /api/theme/...), and tells the app of taps through android_interface.
var rxe = (function () {
  var api = '/api/document/current/xmlv3/';
  function content() { return document.getElementById('content'); }
  function text(node) { return (node.textContent || '').trim(); }
  function send(name, arg) { if (window.android_interface && android_interface[name]) android_interface[name](arg); }

  function imageOf(node) {
    var src = node.getAttribute('src') || node.getAttribute('href') || node.getAttribute('name') || text(node);
    return src ? api + 'image/' + src.replace(/^.*\//, '') : null;
  }

  // Writes the entity's XML out: element names title/section/creator make the header, image-like
  // elements an image, every other leaf a paragraph.
  function render(xml, e) {
    var doc = new DOMParser().parseFromString(xml, 'text/xml');
    var header = { id: e.entityId };
    ['title', 'section', 'creator'].forEach(function (k) {
      var n = doc.getElementsByTagName(k)[0];
      if (n) header[k] = text(n);
    });
    var html = rxeTemplates.entityHeader(header);
    var all = doc.getElementsByTagName('*');
    for (var i = 0; i < all.length; i++) {
      var n = all[i], name = n.nodeName.toLowerCase();
      if (name === 'image' || name === 'img' || name === 'photo') {
        var src = imageOf(n), legend = n.getAttribute('legend') || n.getAttribute('caption') || '';
        if (src) html += '<img src="' + src + '" data-legend="' + legend.replace(/"/g, '&quot;') + '">';
      } else if (!n.children.length && header[name] === undefined && text(n)) {
        html += '<p>' + text(n) + '</p>';
      }
    }
    content().innerHTML = html;
    Array.prototype.forEach.call(content().getElementsByTagName('img'), function (img) {
      img.onclick = function () {
        send('onItemClicked', JSON.stringify({ itemModel: { content: { src: img.getAttribute('src'), text: img.getAttribute('data-legend') } } }));
      };
    });
  }

  return {
    loadEntity: function (e) {
      fetch(api + 'entity/' + e.entityId).then(function (r) { return r.text(); }).then(function (xml) { render(xml, e); });
    },
    loadToc: function (o) {
      var entities = (o.toc && o.toc.entities) || [];
      document.body.className += ' ' + o.templateId;
      content().innerHTML = '<div class="toc">' + entities.map(rxeTemplates.tocEntry).join('') + '</div>';
      Array.prototype.forEach.call(content().getElementsByTagName('a'), function (a) {
        a.onclick = function (ev) { ev.preventDefault(); send('onLinkClicked', a.getAttribute('href')); };
      });
    },
    currentTocEntity: function (id) {
      Array.prototype.forEach.call(content().getElementsByTagName('a'), function (a) {
        a.className = a.getAttribute('data-id') === id ? 'current' : '';
        if (a.className) a.scrollIntoView();
      });
    },
    setContrast: function (c) { document.body.classList.toggle('inverted', c === 'inverted'); },
    setFontSize: function (size) { document.body.style.fontSize = size + 'px'; },
    setFontSet: function (set) { document.body.classList.toggle('dys', set === 'dys'); },
    hideHighlight: function () {
      Array.prototype.forEach.call(document.querySelectorAll('.highlight'), function (n) { n.classList.remove('highlight'); });
    },
    highlightTimecode: function () {}
  };
})();
