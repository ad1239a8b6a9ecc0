/*
 * Carries a collection of error messages; it starts empty for subclasses to add to, and setErrColl
 * replaces it.
 */
package com.allenor.fw.exception;

import java.util.ArrayList;
import java.util.Collection;

/**
 * @Description: 业务规则异常, 携带错误信息集合
 */
public class RuleException extends Exception {

    private Collection errColl = new ArrayList();

    public Collection getErrColl() {
        return errColl;
    }

    public void setErrColl(Collection errColl) {
        this.errColl = errColl;
    }
}
