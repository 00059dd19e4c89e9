/*
 * Result codes sent as the first argument of NativeApi.call; SUCCESS is 0, failures nonzero.
 */
package com.renralia.joshige.cind.en.webapi;

public enum WebApiStatus {
  SUCCESS(0),
  UNHANDLED_ERROR(1),
  CLASS_NOT_FOUND_ERROR(101),
  PARAM_ERROR(201),
  ;
  private final int statusCode;

  // コンストラクタ
  WebApiStatus(int statusCode) {
    this.statusCode = statusCode;
  }

  public int getStatusCode() {
    return statusCode;
  }
}
