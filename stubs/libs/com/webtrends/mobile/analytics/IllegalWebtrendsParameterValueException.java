/*
 * Stand-in for the Webtrends analytics SDK: thrown for an event parameter it cannot take.
 */
package com.webtrends.mobile.analytics;

public class IllegalWebtrendsParameterValueException extends Exception {
    public IllegalWebtrendsParameterValueException(String message) {
        super(message);
    }
}
