// The reader's base theme: how an article and a contents entry are written out.
var rxeTemplates = {
  entityHeader: function (e) {
    return '<div class="section">' + (e.section || '') + '</div><h1>' + (e.title || '') + '</h1>' +
      (e.creator ? '<div class="creator">' + e.creator + '</div>' : '');
  },
  tocEntry: function (e) {
    return '<a href="#/entity/' + e.id + '" data-id="' + e.id + '"><span class="section">' + (e.section || '') +
      '</span><br>' + (e.title || '') + '</a>';
  }
};
