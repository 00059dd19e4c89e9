package com.renralia.joshige.cind.en.delegate;

import com.renralia.joshige.cind.en.webapi.WebDTO;

/**
 * Told by a web API service when it has finished, with the DTO that carries the status and the
 * callback parameters.
 */
public interface ServiceControllDelegate {
  void onCompleted(WebDTO dto);
}
