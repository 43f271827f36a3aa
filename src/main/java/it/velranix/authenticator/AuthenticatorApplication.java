/*
 * Application subclass with multidex support; when the process starts it logs one debug line and
 * then initializes Firebase with the application context.
 */
package it.velranix.authenticator;

import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.google.firebase.FirebaseApp;

public class AuthenticatorApplication extends MultiDexApplication {

  @Override
  public void onCreate() {
    super.onCreate();

    Log.d("AUTHENTICATOR-APP", "onCreate - 1");

    FirebaseApp.initializeApp(this);

  }
}
