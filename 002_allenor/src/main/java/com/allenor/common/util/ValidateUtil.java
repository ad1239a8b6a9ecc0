/*
 * Collects validation messages: hasError becomes true after the first addError, and getErrors
 * returns the live list rather than a copy.
 */
package com.allenor.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 校验错误收集
 */
public class ValidateUtil {

    private List<String> errors = new ArrayList<>();

    public void addError(String error) {
        errors.add(error);
    }

    public List<String> getErrors() {
        return errors;
    }

    public boolean hasError() {
        return errors.size() > 0;
    }
}
