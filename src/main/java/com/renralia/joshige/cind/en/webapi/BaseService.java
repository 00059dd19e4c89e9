/*
 * Base for web API services: each gets the DTO and delegate, implements run, adds results via
 * addParams, and finishes with onCompleted or onError.
 */
package com.renralia.joshige.cind.en.webapi;

import com.renralia.joshige.cind.en.delegate.ServiceControllDelegate;

public abstract class BaseService {

  private WebDTO dto;
  private ServiceControllDelegate serviceControllDelegate;

  // コンストラクタ
  public BaseService(WebDTO dto, ServiceControllDelegate serviceControllDelegate) {
    this.dto = dto;
    this.serviceControllDelegate = serviceControllDelegate;
  }

  /**
   * コールバックにパラメータを追加
   * @param obj
   */
  protected void addParams(Object obj) {
    dto.addParamas(obj);
  }

  /**
   * 処理完了後に呼ぶ
   */
  protected void onCompleted() {
    serviceControllDelegate.onCompleted(dto);
  }

  /**
   * Sets the failure status, then reports through the same completion path with any params already
   * added.
   */
  protected void onError(WebApiStatus status) {
    dto.setStatus(status);
    serviceControllDelegate.onCompleted(dto);
  }

  public abstract void run();
}
