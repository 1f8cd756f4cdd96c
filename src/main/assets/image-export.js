// ImageExportBridge injects this after each trusted page loads. Its long-press handler calls
// menuFor(url) with a blob: or data:image/ URL; the native menu's {"action":"save"} reply sends that
// image back as "save:" + a data URL. The {"ok","message"} reply needs nothing here.
(function () {
  if (window.ShufaImageExport || !window.ShufaImageNative) return;
  var kept = null;
  function save(dataUrl) { ShufaImageNative.postMessage('save:' + dataUrl); }
  ShufaImageNative.onmessage = function (event) {
    var reply;
    try { reply = JSON.parse(event.data); } catch (e) { return; }
    if (reply.action !== 'save' || !kept) return;
    if (kept.indexOf('data:') === 0) { save(kept); return; }
    fetch(kept).then(function (response) { return response.blob(); }).then(function (blob) {
      var reader = new FileReader();
      reader.onload = function () { save(reader.result); };
      reader.readAsDataURL(blob);
    });
  };
  window.ShufaImageExport = {
    menuFor: function (url) { kept = url; ShufaImageNative.postMessage('menu'); }
  };
})();
