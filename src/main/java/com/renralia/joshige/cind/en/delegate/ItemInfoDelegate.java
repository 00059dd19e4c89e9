package com.renralia.joshige.cind.en.delegate;

import com.renralia.joshige.cind.en.util.ItemInfo;

/**
 * Told by ItemInfoService when the store has answered the product details, or has failed.
 */
public interface ItemInfoDelegate {
  void onLoaded(ItemInfo itemInfo);

  void onError();
}
