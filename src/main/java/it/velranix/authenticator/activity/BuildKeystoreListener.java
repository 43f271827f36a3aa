/*
 * Callback that reports whether a keystore build succeeded; MainActivity treats null the same as
 * false.
 */
package it.velranix.authenticator.activity;

public interface BuildKeystoreListener {
    void notifyBuild(Boolean success);
}
