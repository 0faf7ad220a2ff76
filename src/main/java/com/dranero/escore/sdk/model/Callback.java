/*
 * Lets the embedding app receive SDK failures and score changes.
 */
package com.dranero.escore.sdk.model;

public interface Callback {
    void onError(int type, int code, String message);

    void onScoreChanged(int type, int score, int updateScore, String unit);
}
