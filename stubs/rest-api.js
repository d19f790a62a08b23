// Stand-in for the REST API that CMA runs talk to (cgw.api.url). No such server can be had here,
// so this one answers from cases.json and keeps every posted body.
// Usage: node rest-api.js [port] [dataFolder]   (defaults 8089, ./api-data)
//   GET  .../case?accessionNumber=N      -> JSON array of the cases whose accession number holds N
//   POST .../sequencerRun                -> body appended to <dataFolder>/sequencerRun.jsonl
//   POST .../case/<id>/informaticsJobs   -> {caseId, job} appended to <dataFolder>/informaticsJobs.jsonl
// Every call without the X-Auth-Email, X-Auth-Key and X-Auth-Institution headers gets 401.
const http = require('http');
const fs = require('fs');
const path = require('path');

const port = Number(process.argv[2] || 8089);
const dataFolder = process.argv[3] || path.join(__dirname, 'api-data');
const cases = JSON.parse(fs.readFileSync(path.join(__dirname, 'cases.json'), 'utf8'));
fs.mkdirSync(dataFolder, { recursive: true });

function answer(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

function keep(file, record) {
  fs.appendFileSync(path.join(dataFolder, file), JSON.stringify(record) + '\n');
}

http.createServer((req, res) => {
  let body = '';
  req.on('data', chunk => body += chunk);
  req.on('end', () => {
    const url = new URL(req.url, 'http://localhost');
    if (!req.headers['x-auth-email'] || !req.headers['x-auth-key'] || !req.headers['x-auth-institution']) {
      return answer(res, 401, { message: 'Missing authentication headers' });
    }
    let match;
    if (req.method === 'GET' && url.pathname.endsWith('/case')) {
      const accessionNumber = url.searchParams.get('accessionNumber') || '';
      return answer(res, 200, cases.filter(c => c.accessionNumber.includes(accessionNumber)));
    }
    if (req.method === 'POST' && url.pathname.endsWith('/sequencerRun')) {
      keep('sequencerRun.jsonl', JSON.parse(body));
      return answer(res, 200, { status: 'created' });
    }
    if (req.method === 'POST' && (match = url.pathname.match(/\/case\/(\d+)\/informaticsJobs$/))) {
      const caseId = Number(match[1]);
      if (!cases.some(c => c.id === caseId)) {
        return answer(res, 404, { message: 'Case ' + caseId + ' not found' });
      }
      keep('informaticsJobs.jsonl', { caseId, job: JSON.parse(body) });
      return answer(res, 200, { status: 'created' });
    }
    answer(res, 404, { message: 'No route for ' + req.method + ' ' + url.pathname });
  });
}).listen(port, '127.0.0.1', () => console.log(`REST API stand-in on http://127.0.0.1:${port}, data in ${dataFolder}`));
