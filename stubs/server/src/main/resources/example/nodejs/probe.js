// A Node.js application's probe as the collector agent sees it: it opens the ARF command and data connections to the
// collector's port (argument 1) and reports, for each request path given after it, an HTTP request (a function start
// and its return) and a pass-through metric, then waits for the collector's answers and ends.
'use strict';
const net = require('net');

const port = Number(process.argv[2]);
const paths = process.argv.slice(3);
const ident = { instid: 'shop-' + process.pid, pgm: 'shop', probe: 'node', pid: String(process.pid), ver: '1.0' };

function connect(op, prms, ready) {
	const socket = net.connect(port, '127.0.0.1', () => {
		socket.write(JSON.stringify(Object.assign({ op: op, prms: prms }, ident)) + '\n');
		ready(socket);
	});
	socket.setEncoding('utf8');
	socket.on('data', (data) => data.split('\n').filter((line) => line).forEach((line) => console.log(op + ' < ' + line)));
	socket.on('error', (error) => console.log(op + ' error ' + error.message));
	return socket;
}

const command = connect('commandConn', { hostName: 'localhost', appName: 'shop' }, () => {
	setTimeout(() => connect('dataConn', {}, (data) => {
		let seq = 0;
		for (const path of paths) {
			const start = Date.now();
			const call = ++seq;
			data.write(JSON.stringify({ op: 'fnC', fn: 'http.request', tid: '1', seq: call, ts: start,
				prms: { url: path, httpMethod: 'GET', hostName: 'localhost', hostPort: '3000' } }) + '\n');
			data.write(JSON.stringify({ op: 'fnR', tid: '1', seq: ++seq, cseq: call, ts: start + 25, prms: { status: '200' } }) + '\n');
			data.write(JSON.stringify({ op: 'm', tid: '1', seq: ++seq, mid: 'Requests:Count', mtype: 258, val: String(call) }) + '\n');
		}
		console.log('sent ' + paths.length);
		setTimeout(() => { data.end(); command.end(); }, 20000);
	}), 500);
});
