// Placeholder for the Open Measurement service script that the measurement SDK injects into ad pages; the app's stand-in SDK reads it as text.
(function (global) {
  var events = [];
  global.omidSessionEvents = events;
  global.omidBridge = {
    publish: function (type, data) { events.push({type: type, data: data || null}); }
  };
})(this);
