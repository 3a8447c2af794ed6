// Forever Command Center: injected into every chat-host page on each load; adds its panel once.
(function () {
  if (document.getElementById('forever-command-center')) return;
  var panel = document.createElement('div');
  panel.id = 'forever-command-center';
  panel.textContent = '♾ Forever Command Center';
  panel.style.cssText = 'position:fixed;right:12px;bottom:12px;z-index:2147483647;padding:8px 12px;'
    + 'border:1px solid #796da9;border-radius:10px;background:#18213e;color:#ffffff;font:13px sans-serif;';
  (document.body || document.documentElement).appendChild(panel);
})();
