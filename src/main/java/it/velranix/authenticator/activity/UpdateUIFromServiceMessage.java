/*
 * Callback that receives a TokenCode so an implementer can refresh its OTP display.
 */
package it.velranix.authenticator.activity;

import it.velranix.authenticator.model.TokenCode;

public interface UpdateUIFromServiceMessage {
  void refreshOtpUI(TokenCode tokenCode);
}
