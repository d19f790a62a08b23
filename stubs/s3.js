// Stand-in for Amazon S3: runs the npm package s3rver, which keeps objects in a local folder.
// Usage: node s3.js [port] [bucket] [folder]   (defaults 4569, cgw-runs, ./s3-data)
// s3rver accepts the access key S3RVER with the secret key S3RVER.
const S3rver = require('s3rver');

const port = Number(process.argv[2] || 4569);
const bucket = process.argv[3] || 'cgw-runs';
const directory = process.argv[4] || __dirname + '/s3-data';

new S3rver({ port, address: '127.0.0.1', directory, silent: true, configureBuckets: [{ name: bucket }] })
  .run()
  .then(() => console.log(`S3 stand-in on http://127.0.0.1:${port}, bucket ${bucket}, data in ${directory}`));
