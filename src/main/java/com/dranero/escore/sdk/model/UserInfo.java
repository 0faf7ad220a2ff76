/*
 * Holds user-facing strings; downloadingTip is prefixed to the URL in the downloading
 * notification's text.
 */
package com.dranero.escore.sdk.model;

public class UserInfo {
    public String downloadingTip = "Downloading ";
}
