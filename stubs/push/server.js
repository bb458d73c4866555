// Stand-in for the notification push server, which can't be had: a Socket.IO 2.x server on
// 127.0.0.1 speaking what NotificationService speaks. A device connects over WebSocket and emits
// `login` with its device id; a command for a device is POSTed here as JSON
// (POST /send/<device id>, body {"cmd":"cast|open|play|connect|confirm|key", "sender":..., ...})
// and reaches the device as a `new_msg` event whose string is the JSON with HTML entities
// (the service decodes them). Start: `node server.js [port]` (0 or none: a free port); it prints
// "push server on <port>".
const http = require('http');
const io = require('socket.io');

const devices = {};
const server = http.createServer((req, res) => {
  const m = req.method === 'POST' && req.url.match(/^\/send\/([^/?]+)$/);
  if (!m) {
    res.writeHead(404);
    return res.end();
  }
  let body = '';
  req.on('data', (c) => (body += c));
  req.on('end', () => {
    const did = decodeURIComponent(m[1]);
    try {
      JSON.parse(body);
    } catch (e) {
      res.writeHead(400);
      return res.end('bad json\n');
    }
    const n = devices[did] ? devices[did].size : 0;
    sio.to(did).emit('new_msg', escape(body));
    res.writeHead(n ? 200 : 404, { 'Content-Type': 'text/plain' });
    res.end('sent to ' + n + '\n');
  });
});

function escape(s) {
  return s.replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;')
    .replace(/"/g, '&quot;').replace(/'/g, '&#039;');
}

const sio = io(server, { transports: ['websocket'] });
sio.on('connection', (socket) => {
  let did = null;
  socket.on('login', (id) => {
    did = String(id);
    socket.join(did);
    (devices[did] = devices[did] || new Set()).add(socket.id);
    console.log('login ' + did);
  });
  socket.on('disconnect', () => {
    if (did && devices[did]) devices[did].delete(socket.id);
  });
});

server.listen(Number(process.argv[2] || 0), '127.0.0.1', () => {
  console.log('push server on ' + server.address().port);
});
