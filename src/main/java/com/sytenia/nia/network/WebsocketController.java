/*
 * Bridges a binary WebSocket connection to native code. One of the init methods must run first to
 * build the socket and attach the single listener. tryConnect then rebuilds the socket and
 * connects in the background. The listener passes open, failure, close codes and received binary
 * messages to the native methods, while sendData and doDisconnect act on whichever socket is
 * current.
 */
package com.sytenia.nia.network;

import android.content.Context;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.sytenia.nia.contextservice.ContextService;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class WebsocketController extends ContextService {

  public WebsocketController(Context context, long nativeClassPointer) {
    super(context, nativeClassPointer);
  }

  public void initInsecure(String endpoint) throws IOException {
    WebSocketFactory factory = new WebSocketFactory();
    // Creates the socket with a 5000 ms connection timeout; no connection is made until
    // tryConnect.
    websocket_ = factory.createSocket(endpoint, 5000);
    listener_ = new WebsocketListener();
    websocket_.addListener(listener_);
  }

  public void initWithSSLContext(String endpoint, SSLContext sslContext) throws IOException {
    WebSocketFactory factory = new WebSocketFactory();
    factory.setSSLContext(sslContext);
    websocket_ = factory.createSocket(endpoint, 5000);
    listener_ = new WebsocketListener();
    websocket_.addListener(listener_);
  }

  /**
   * Needs an init call first; a socket in this library can connect only once, so each attempt uses
   * a fresh copy with the same settings. Removing the listener first keeps the old socket's events
   * from reaching native code.
   */
  public void tryConnect() throws IOException {
    // Detach the listener from the current socket before replacing it.
    websocket_.removeListener(listener_);

    // Recreate the socket from the existing instance, attach the listener and connect.
    websocket_ = websocket_.recreate();

    websocket_.addListener(listener_);

    // Returns at once; the outcome arrives through onConnected, onError or onDisconnected.
    websocket_.connectAsynchronously();
  }

  public void doDisconnect(int code) {
    WebSocket websocket = websocket_;
    // Before either init call there is no socket, so there is nothing to close.
    if (websocket == null) {
      return;
    }
    websocket.disconnect(code);
  }

  public void sendData(ByteBuffer dataBuffer) {
    // Copies the bytes between position and limit and leaves the position at the limit; with
    // position 4 and limit 10, six bytes are sent.
    byte[] data = new byte[dataBuffer.remaining()];
    dataBuffer.get(data);
    websocket_.sendBinary(data);
  }

  private WebSocket websocket_;
  private WebsocketListener listener_;

  private class WebsocketListener extends WebSocketAdapter {
    @Override
    public void onConnected(WebSocket ws, Map<String, List<String>> headers) {
      nativeOnDidOpen();
    }

    @Override
    public void onError(WebSocket ws, WebSocketException cause) {
      // Every error is reported to native code as retryable.
      nativeOnDidFail(true);
    }

    @Override
    public void onDisconnected(
        WebSocket ws,
        WebSocketFrame serverCloseFrame,
        WebSocketFrame clientCloseFrame,
        boolean closedByServer) {
      int closeCode = -1; // -1 when there is no close frame
      // The server's close code takes precedence over the client's when both frames exist.
      if (serverCloseFrame != null) {
        closeCode = serverCloseFrame.getCloseCode();
      } else if (clientCloseFrame != null) {
        closeCode = clientCloseFrame.getCloseCode();
      }
      nativeOnDidClose(closeCode);
    }

    @Override
    public void onBinaryMessage(WebSocket websocket, byte[] binary) {
      // The bytes are copied into a direct buffer so native code can reach its memory, with the
      // length passed alongside.
      ByteBuffer buffer = ByteBuffer.allocateDirect(binary.length);
      buffer.put(binary);
      nativeOnDidReceiveData(buffer, binary.length);
    }
  }

  private native void nativeOnDidClose(int code);

  private native void nativeOnDidFail(boolean retryable);

  private native void nativeOnDidOpen();

  private native void nativeOnDidReceiveData(ByteBuffer data, int bytesRead);
}
