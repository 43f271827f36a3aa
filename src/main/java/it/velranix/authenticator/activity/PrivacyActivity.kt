package it.velranix.authenticator.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import it.velranix.authenticator.R

/* Activity che definisce la privacy dell'app */
class PrivacyActivity : AppCompatActivity() {

    companion object {
        /* Title: PrivacyActivity
            Abstract: Activity che definisce la privacy dell'app
            */
        val LOG_TAG = PrivacyActivity::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        /* Imposta il layout di activity_privacy all'interno dell'activity */
        setContentView(R.layout.activity_privacy)

        /* Applica lo stile html al testo del primo e del secondo paragrafo */
        val firstSectionContent: TextView = findViewById(R.id.text_content_section_1)
        // Flag 0 is the legacy HTML mode. Block elements in the string resource are separated by
        // blank lines.
        firstSectionContent.text = HtmlCompat.fromHtml(getString(R.string.content_section_1_privacy), 0)
        val secondSectionContent: TextView = findViewById(R.id.text_content_section_2)
        secondSectionContent.text = HtmlCompat.fromHtml(getString(R.string.content_section_2_privacy), 0)

        // The destination is chosen once, in onCreate, so a preference change after this point
        // does not alter where the accept button leads.
        val intent: Intent
        /* Ottengo il valore delle shared preferences */
        val sharedPreferences = this.getSharedPreferences(getString(R.string.preference_show_tutorial_key), Context.MODE_PRIVATE)
        // The default of true means the tutorial is shown until TutorialActivity stores false
        // under this same key.
        val showedTutorial = sharedPreferences.getBoolean(getString(R.string.preference_show_tutorial_key), true)

        /* Se il tutorial va mostrato mostro quello altrimenti lancio l'activity principale */
        if(showedTutorial) {
            intent = Intent(this, TutorialActivity::class.java)
            // This extra tells TutorialActivity it is the first run. That activity then disables
            // back navigation and opens MainActivity when it finishes.
            intent.putExtra(getString(R.string.intent_first_time_tutorial), true)
        }else {
            intent = Intent(this, MainActivity::class.java)
        }

        /* Setto i listener dei button */
        val acceptButton: Button = findViewById(R.id.btn_accetta)
        acceptButton.setOnClickListener{
            /* Memorizza nella shared preferences la presa visione della privacy */
            savePreferences()
            /* Lancia l'activity */
            startActivity(intent)
            /* Distrugge l'activity corrente */
            finish()
        }

        val completePrivacyButton: Button = findViewById(R.id.btn_link_accetta)
        completePrivacyButton.setOnClickListener {
            /* Recupera il link alla completa policy */
            val link = getString(R.string.link_privacy_completa)
            /* Recupera l'intent per guardare sul browser il sito */
            val linkIntent = Intent(Intent.ACTION_VIEW)
            // The link comes from a string resource. ACTION_VIEW hands it to whatever app handles
            // that URI, and the privacy screen stays open underneath.
            linkIntent.data = Uri.parse(link)

            /* Lancia l'activity */
            startActivity(linkIntent)
        }
    }

    private fun savePreferences(){
        /* Title: savePreferences
            Abstract: Memorizza nella shared preferences la presa visione della privacy
            */
        val shared = getSharedPreferences(getString(R.string.preference_showed_privacy), Context.MODE_PRIVATE) ?: return
        val editor = shared.edit()
        // The file name and the key are the same string. SplashActivity reads this exact file and
        // key with a default of false, so without this write every launch returns to the privacy
        // screen.
        editor.putBoolean(getString(R.string.preference_showed_privacy), true)
        // commit() writes synchronously, so the flag is stored before the next activity starts and
        // reads it.
        editor.commit()
    }
}
