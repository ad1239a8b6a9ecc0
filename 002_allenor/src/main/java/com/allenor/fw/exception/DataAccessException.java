package com.allenor.fw.exception;

/**
 * @Description: 数据访问异常, 携带 SQL 错误信息
 */
public class DataAccessException extends RuleException {

    public DataAccessException(String message) {
        getErrColl().add(message);
    }
}
