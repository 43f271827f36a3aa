/*
 * Shared constants: a default OTP length of six digits, a barcode request code, a refresh message
 * code and several string keys.
 */
package it.velranix.authenticator;

public interface Constants {

  int OTP_DEFAULT_DIGIT = 6;

  int BARCODE_REQUEST_CODE= 200;

  int MSG_REFRESH_AUTHENTICATOR = 20;
  String KEY_REFRESH_AUTHENTICATOR = "refresh_authenticator";
  String KEY_SCAN_RESULT = "SCAN_RESULT";
  String KEY_IS_BACK_ENABLE = "KEY_IS_BACK_ENABLE";
  String KEY_SECRET = "secret";
  String KEY_AUTHENTICATOR = "authenticator";

}
