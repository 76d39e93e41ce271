/*
 * Wraps an OkHttp ResponseBody so that reading it reports progress. The constructor reports zero
 * bytes read against the total, and every read through the wrapped source passes the running byte
 * count and the content length to DownloadProgressInterface. Content type and length are passed
 * through from the wrapped body.
 */
package com.dormerio.util;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class ProgressDownloader extends ResponseBody {
    ResponseBody responseBody;
    BufferedSource bufferedSource;
    DownloadProgressInterface progressCallback;

    public ProgressDownloader(ResponseBody responseBody, DownloadProgressInterface progressCallback) {
        this.responseBody = responseBody;
        this.progressCallback = progressCallback;
        long tot = this.responseBody.contentLength();
        // The callback must be non-null, since it is called here before any byte is read.
        this.progressCallback.onProgress(0, tot);
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        return bufferedSource != null ? bufferedSource : Okio.buffer(source(responseBody.source()));
    }

    /**
     * The counter lives in the returned source, so each wrapped source counts from zero.
     */
    public Source source(Source source) {
        return new ForwardingSource(source) {
            long totalRead = 0;

            @Override
            public long read(Buffer sink, long readCount) throws IOException {
                long read = super.read(sink, readCount);
                // At end of stream read is -1, which adds nothing to the total.
                totalRead += read != -1 ? read : 0;
                // The length comes from the wrapped body, so it is -1 when OkHttp does not know
                // it.
                progressCallback.onProgress(totalRead, responseBody.contentLength());
                return read;
            }
        };
    }

    public interface DownloadProgressInterface {
        void onProgress(long totalRead, long fileLen);
    }

}
