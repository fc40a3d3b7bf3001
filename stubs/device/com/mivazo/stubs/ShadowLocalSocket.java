/*
 * Stand-in for the device's android.net.LocalSocket, which Robolectric can't open: a Robolectric
 * shadow over a loopback TCP socket. A service stand-in publishes the port that serves a local
 * socket name as the system property "localsocket." + name.
 */
package com.mivazo.stubs;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {

  private final Socket socket = new Socket();

  @Implementation
  protected void connect(LocalSocketAddress endpoint) throws IOException {
    String port = System.getProperty("localsocket." + endpoint.getName());
    if (port == null) {
      throw new IOException("Connection refused: " + endpoint.getName());
    }
    socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(port)));
  }

  @Implementation
  protected void setReceiveBufferSize(int size) throws IOException {
    socket.setReceiveBufferSize(size);
  }

  @Implementation
  protected void setSoTimeout(int timeout) throws IOException {
    socket.setSoTimeout(timeout);
  }

  @Implementation
  protected InputStream getInputStream() throws IOException {
    return socket.getInputStream();
  }

  @Implementation
  protected OutputStream getOutputStream() throws IOException {
    return socket.getOutputStream();
  }

  @Implementation
  protected void close() throws IOException {
    socket.close();
  }
}
