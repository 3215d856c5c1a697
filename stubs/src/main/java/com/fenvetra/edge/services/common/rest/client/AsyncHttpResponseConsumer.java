// Stand-in for the edge REST library's response consumer: reads the body and parses it as the
// given protobuf class; a status other than 2xx fails the request.
package com.fenvetra.edge.services.common.rest.client;

import com.google.protobuf.Internal;
import com.google.protobuf.MessageLite;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.http.ContentTooLongException;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.ContentDecoder;
import org.apache.http.nio.IOControl;
import org.apache.http.nio.protocol.AbstractAsyncResponseConsumer;
import org.apache.http.protocol.HttpContext;

public class AsyncHttpResponseConsumer extends AbstractAsyncResponseConsumer<MessageLite> {
    private final Class<? extends MessageLite> responseClass;
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private final ByteBuffer buffer = ByteBuffer.allocate(8192);
    private HttpResponse response;

    public AsyncHttpResponseConsumer(Class<? extends MessageLite> responseClass) {
        this.responseClass = responseClass;
    }

    @Override
    protected void onResponseReceived(HttpResponse response) {
        this.response = response;
    }

    @Override
    protected void onEntityEnclosed(HttpEntity entity, ContentType contentType) throws ContentTooLongException {
    }

    @Override
    protected void onContentReceived(ContentDecoder decoder, IOControl ioControl) throws IOException {
        while (decoder.read(buffer) > 0) {
            buffer.flip();
            body.write(buffer.array(), 0, buffer.limit());
            buffer.clear();
        }
    }

    @Override
    protected MessageLite buildResult(HttpContext context) throws Exception {
        int status = response.getStatusLine().getStatusCode();
        if (status < 200 || status >= 300) {
            throw new HttpException("Request failed with status " + response.getStatusLine());
        }
        return Internal.getDefaultInstance(responseClass).getParserForType().parseFrom(body.toByteArray());
    }

    @Override
    protected void releaseResources() {
    }
}
