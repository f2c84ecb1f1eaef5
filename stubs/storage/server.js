'use strict';
// Runs s3rver (the S3 stand-in) on 127.0.0.1 with the bucket "files", and teaches it what S3 does with
// uploads signed chunk by chunk (x-amz-content-sha256: STREAMING-AWS4-HMAC-SHA256-PAYLOAD, the way
// the AWS Android SDK sends every PutObject and UploadPart): after the signature check the
// "<hex size>;chunk-signature=...\r\n<data>\r\n" framing is removed, so the object holds the file's
// own bytes, with the length from x-amz-decoded-content-length and without the aws-chunked encoding.
// Usage: node server.js <data directory> <port>
const { Transform } = require('stream');
const S3rver = require('s3rver');
const objectController = require('s3rver/lib/controllers/object');

const [directory, port] = process.argv.slice(2);

function awsChunkedDecoder() {
  let header = Buffer.alloc(0); // an incomplete chunk header line
  let remaining = -1; // data bytes left in the current chunk; -1 while a header is read
  let skip = 0; // the CRLF after a chunk's data
  let done = false; // the zero-size chunk was read
  return new Transform({
    transform(buffer, encoding, callback) {
      let offset = 0;
      while (offset < buffer.length && !done) {
        if (skip > 0) {
          const n = Math.min(skip, buffer.length - offset);
          skip -= n;
          offset += n;
        } else if (remaining > 0) {
          const n = Math.min(remaining, buffer.length - offset);
          this.push(buffer.subarray(offset, offset + n));
          remaining -= n;
          offset += n;
          if (remaining === 0) {
            remaining = -1;
            skip = 2;
          }
        } else {
          const end = buffer.indexOf('\n', offset);
          if (end < 0) {
            header = Buffer.concat([header, buffer.subarray(offset)]);
            break;
          }
          const line = Buffer.concat([header, buffer.subarray(offset, end)]).toString();
          header = Buffer.alloc(0);
          offset = end + 1;
          remaining = parseInt(line.split(';')[0], 16);
          if (Number.isNaN(remaining)) return callback(new Error('bad aws-chunked header: ' + line));
          done = remaining === 0;
        }
      }
      callback();
    },
  });
}

function decodingChunks(handler) {
  return ctx => {
    if (ctx.get('x-amz-content-sha256') === 'STREAMING-AWS4-HMAC-SHA256-PAYLOAD') {
      const decoder = awsChunkedDecoder();
      ctx.req.on('error', err => decoder.destroy(err));
      ctx.req = ctx.req.pipe(decoder);
      ctx.headers['content-length'] = ctx.get('x-amz-decoded-content-length');
      const encodings = ctx.get('content-encoding').split(',').map(e => e.trim())
        .filter(e => e && e !== 'aws-chunked');
      if (encodings.length) ctx.headers['content-encoding'] = encodings.join(',');
      else delete ctx.headers['content-encoding'];
    }
    return handler(ctx);
  };
}

objectController.putObject = decodingChunks(objectController.putObject);
objectController.uploadPart = decodingChunks(objectController.uploadPart);

new S3rver({
  address: '127.0.0.1',
  port: Number(port),
  directory,
  configureBuckets: [{ name: 'files', configs: [] }],
})
  .run()
  .then(({ address, port: listening }) => console.log(`storage stand-in listening on ${address}:${listening}`))
  .catch(err => {
    console.error(err);
    process.exit(1);
  });
