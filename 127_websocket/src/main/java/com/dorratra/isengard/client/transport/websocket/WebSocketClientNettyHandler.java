/*
 * Netty inbound handler that runs a client WebSocket handshake and then passes frames to a
 * WebSocketAdapter. handlerAdded creates handshakeFuture, and channelActive stores the context and
 * sends the handshake request. The first inbound message must be the HTTP response that completes
 * the handshake, and it either succeeds or fails the future. After that, binary frames go to
 * adapter.onMessage, close frames, exceptions and channel loss go to adapter.onClose, and text and
 * pong frames are only logged. A static counter shared by all instances limits error logging while
 * handshakes keep failing.
 */
package com.dorratra.isengard.client.transport.websocket;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketHandshakeException;
import io.netty.util.CharsetUtil;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

public class WebSocketClientNettyHandler extends SimpleChannelInboundHandler<Object>
{
    private final WebSocketClientHandshaker handshaker;
    private final WebSocketAdapter          adapter;
    private       ChannelPromise            handshakeFuture;
    private final IModuleFeedbackChannel    feedback;
    private final Module                    module;
    private       ChannelHandlerContext     context;

    /**
     * Incremented for each new handler and reset to 0 on a successful handshake, so it counts
     * attempts since the last success. Once a handler's creation takes it to 10, 10 < 10 is false
     * and that handler logs handshake and exception errors at debug level only.
     */
    private static volatile AtomicInteger   attemptCount    = new AtomicInteger(0);
    private static final    int             maxErrorLogCount= 10;

    public WebSocketClientNettyHandler(WebSocketClientHandshaker handshaker, final WebSocketAdapter adapter)
    {
        this.handshaker = handshaker;
        this.adapter    = adapter;
        feedback        = adapter.getFeedbackChannel();
        module          = adapter.getModule();
        attemptCount.incrementAndGet();
    }

    public ChannelFuture handshakeFuture() {
        return handshakeFuture;
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        // handlerAdded runs before channelActive and any read, so handshakeFuture is set before
        // the other callbacks use it.
        this.handshakeFuture = ctx.newPromise();
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        // Stored before the handshake request goes out, so the response, isOpen and send all find
        // it in place.
        context = ctx;
        handshaker.handshake(ctx.channel());
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        feedback.debug(module, "WebSocket socket channel closed.");
        // Fails the future if the channel drops mid-handshake, so anyone waiting on it gets a
        // failure rather than a future that never finishes.
        if(!handshakeFuture.isDone()) {
            handshakeFuture.setFailure(new WebSocketHandshakeException("WebSocket socket channel closed before handshake completed."));
        }
        adapter.onClose();
    }

    @Override
    public void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
        Channel ch = ctx.channel();
        if (!handshaker.isHandshakeComplete()) {
            try {
                // The cast relies on the pipeline delivering the whole response as a
                // FullHttpResponse; any other type throws, and Netty passes the exception to
                // exceptionCaught.
                handshaker.finishHandshake(ch, (FullHttpResponse) msg);
                feedback.info(module,"WebSocket handshake complete.");
                handshakeFuture.setSuccess();
                // A success restarts the count, so later failures are logged at error level again.
                attemptCount.set(0);
            } catch (WebSocketHandshakeException e) {
                if(attemptCount.get() < maxErrorLogCount) {
                    feedback.error(module,"WebSocket handshake failed:" + e.getMessage());
                }
                feedback.debug(module, "WebSocketHandshakeException: ", e);
                handshakeFuture.setFailure(e);
            }
            // The handshake response is not a frame, so nothing more is done with it.
            return;
        }

        if (msg instanceof FullHttpResponse) {
            FullHttpResponse response = (FullHttpResponse) msg;
            // Throwing here sends the error to exceptionCaught, which fails nothing further and
            // closes the channel.
            throw new IllegalStateException("Unexpected FullHttpResponse (getStatus=" + response.status() +
                                            ", content="  + response.content().toString(CharsetUtil.UTF_8) + ')');
        }

        if (msg instanceof WebSocketFrame) {
            WebSocketFrame frame = (WebSocketFrame) msg;
            if (frame instanceof TextWebSocketFrame) {
                TextWebSocketFrame textFrame = (TextWebSocketFrame) frame;
                feedback.debug(module, "Received unexpected text from server: " + textFrame.text());
            } else if (frame instanceof PongWebSocketFrame) {
                feedback.debug(module, "WebSocket Client received pong.");
            } else if (frame instanceof BinaryWebSocketFrame) {
                BinaryWebSocketFrame bf = (BinaryWebSocketFrame)frame;
                ByteBuf data = bf.content();
                // nioBuffer shares the frame's memory. That works only because onMessage copies
                // the bytes into the pipe before returning, after which
                // SimpleChannelInboundHandler releases the frame.
                adapter.onMessage(data.nioBuffer());
            } else if (frame instanceof CloseWebSocketFrame) {
                CloseWebSocketFrame cf = (CloseWebSocketFrame)frame;
                feedback.info(module, "WebSocket Client closed by server with code=" + cf.statusCode() + ", " + cf.reasonText());
                // Closing the channel later triggers channelInactive, which calls adapter.onClose
                // again; onClose tolerates repeat calls.
                ch.close();
                adapter.onClose();
            }
        }
        else {
            feedback.debug(module,"Received unknown message type from websocket channel.");
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        if(attemptCount.get() < maxErrorLogCount) {
            feedback.error(module, "WebSocket Client caught " + cause.getClass().getName() + ": " + cause.getMessage());
        }
        feedback.debug(module, "Exception caught: ", cause);
        // Fails the future only while the handshake is still pending; a completed future is left
        // unchanged.
        if (!handshakeFuture.isDone()) {
            handshakeFuture.setFailure(cause);
        }
        ctx.close();
        adapter.onClose();
    }

    public boolean isOpen() {
        // context is set in channelActive; before that, isOpen reports false and close does nothing.
        return context != null && context.channel().isOpen() && handshaker.isHandshakeComplete();
    }

    /**
     * Does nothing before channelActive has set the context.
     */
    public void close() {
        if(context != null) {
            context.channel().close();
        }
    }

    public void send(ByteBuf data) {
        // The frame takes over data, and Netty releases it once it has been written.
        BinaryWebSocketFrame frame = new BinaryWebSocketFrame(data);
        // Requires channelActive to have run; context is null before then.
        context.writeAndFlush(frame);
    }

    public InetAddress getInetAddress() {
        if(context == null) {
            // Before channelActive no remote address is known.
            return null;
        }
        // The cast assumes the channel is an IP socket channel, whose remote address is an
        // InetSocketAddress.
        InetSocketAddress addr = (InetSocketAddress)context.channel().remoteAddress();
        return addr.getAddress();
    }
}
