/*
 * Base for models under review; isApproved is true only when status is 10.
 */
package com.renlario.hyapp.model;

/**
 * 可审核模型基类
 */
public class CheckableModel extends BaseModel {
    public int status;

    public boolean isApproved() {
        return status == CheckStatus.STATUS_APPROVED;
    }
}
