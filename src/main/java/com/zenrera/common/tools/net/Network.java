package com.zenrera.common.tools.net;

import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Moves headers between a map and an HTTP request or response.
 */
public class Network {

  /**
   * An empty map adds nothing.
   */
  public static void addHeaders( HttpGet request, Map<String, String> headers ) {
    for (Map.Entry<String, String> header : headers.entrySet()) {
      // addHeader appends, so a name already on the request gets a second value rather than a
      // replacement.
      request.addHeader(header.getKey(), header.getValue());
    }
  }

  /**
   * Copies every response header into the map, a later header of the same name replacing an
   * earlier one.
   */
  public static void readHeaders( HttpResponse response, Map<String, String> headers ) {
    for (Header header : response.getAllHeaders()) {
      headers.put(header.getName(), header.getValue());
    }
  }
}
