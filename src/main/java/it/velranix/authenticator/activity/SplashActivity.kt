package it.velranix.authenticator.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import it.velranix.authenticator.R

/* Activity che viene mostrata non appena si apre l'app */
class SplashActivity : AppCompatActivity() {

    companion object {
        /* Title: SplashActivity
        Activity che viene mostrata non appena si apre l'app
        */
        val LOG_TAG = SplashActivity::class.java.simpleName
    }

    private lateinit var handler: Handler

    private lateinit var runnable: Runnable

    private var timeout = 2000

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        /* Recupera le preferenze dell'utente circa l'avvenuta lettura della privacy policy */
        val sharedPreferences = this.getSharedPreferences(getString(R.string.preference_showed_privacy), Context.MODE_PRIVATE)
        // The default of false means a fresh install, with no stored value, is routed to
        // PrivacyActivity first.
        val showedPrivacy = sharedPreferences.getBoolean(getString(R.string.preference_showed_privacy), false)

        /* Recupera le preferenze dell'utente circa la visualizzazione del tutorial */
        val showTutorial = this.getSharedPreferences(getString(R.string.preference_show_tutorial_key), Context.MODE_PRIVATE)
            .getBoolean(getString(R.string.preference_show_tutorial_key), true)

        /* Tentativo di parsing del timeout del thread */
        try {
            // If the resource cannot be read as an integer, the initial 2000 ms is kept.
            timeout = resources.getInteger(R.integer.splash_activity_timeout)
        }catch (parserError: NumberFormatException) {
            parserError.printStackTrace()
        }

        // The handler is bound to the main looper, so the runnable runs on the UI thread where
        // starting an activity is allowed.
        handler = Handler(Looper.getMainLooper())
        runnable = Runnable {
            /* Runnable chiamato dopo timeout millisecondi */
            var destinationActivity: Intent

            /* Se l'utente non ha preso visione della privacy va lanciata la PrivacyActivity, altrimenti
            * se il tutorial va mostrato parte quest'ultimo, in ogni altro caso parte direttamente la MainActivity */
            when {
                // The order of these branches matters. Privacy acceptance is checked before the
                // tutorial flag, so a first launch goes to privacy even though the tutorial flag
                // is also true.
                !showedPrivacy -> {
                    destinationActivity = Intent(this, PrivacyActivity::class.java)
                }
                showTutorial -> {
                    destinationActivity = Intent(this, TutorialActivity::class.java)
                    // This marks a first-time run, so TutorialActivity hides the back icon and
                    // launches MainActivity at the end.
                    destinationActivity.putExtra(getString(R.string.intent_first_time_tutorial), true)
                }
                else -> {
                    destinationActivity = Intent(this, MainActivity::class.java)
                }
            }

            /* Lancia l'activity */
            startActivity(destinationActivity)

            /* Distrugge l'activity corrente */
            finish()
        }

        /* Programma l'esecuzione del runnable dopo timeout millisecondi */
        handler.postDelayed(runnable, timeout.toLong())
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacks(runnable)
    }

}
