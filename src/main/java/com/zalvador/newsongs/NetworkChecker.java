/*
 * Answers isConnected by walking the java.net interface list and returning at the first interface
 * that reports itself up.
 */
package com.zalvador.newsongs;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether downloads can be tried, without a context. The answer is true when the system
 * lists any network interface that is up. Loopback counts, because the track server may run on
 * this machine (127.0.0.1); the answer is false only when no interface is up at all or the list
 * cannot be read.
 */
public final class NetworkChecker {

  private NetworkChecker() {
  }

  public static boolean isConnected() {
    try {
      Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
      // getNetworkInterfaces can return null when the system has no interfaces, which reads as
      // offline.
      while (interfaces != null && interfaces.hasMoreElements()) {
        // isUp can throw SocketException too, which ends the whole walk as offline.
        if (interfaces.nextElement().isUp()) {
          return true;
        }
      }
    } catch (SocketException e) {
      // no readable interface list: treated as offline
    }
    return false;
  }
}
