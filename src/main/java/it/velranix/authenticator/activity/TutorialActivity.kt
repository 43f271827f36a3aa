package it.velranix.authenticator.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import it.velranix.authenticator.R
import it.velranix.authenticator.fragment.TutorialGenericFragment
import it.velranix.authenticator.utils.ButtonPageSelector
import kotlin.properties.Delegates
import android.widget.Button

/* Activity che visualizza il tutorial */
class TutorialActivity : AppCompatActivity(), ButtonPageSelector.OnButtonClickListener {

    companion object {
        /* Title: TutorialActivity
            Abstract: Activity che visualizza il tutorial
            */
        val LOG_TAG: String = TutorialActivity::class.java.simpleName
    }

    private lateinit var viewPager: ViewPager
    private lateinit var fragmentPagerAdapter: MyPagerAdapter
    /**
     * Every assignment, whether from a swipe, the buttons or the page selector, goes through this
     * observer. The observer moves the pager and updates button visibility, keeping them in step
     * with the value.
     */
    private var pageItemPosition: Int by Delegates.observable(0) {_, oldPosition, newPosition ->
        /* Aggiorna la pagina visualizzata al cambio di pageItemPosition */
        onChangeItemPosition(oldPosition, newPosition)
    }
    private lateinit var buttonSelector: ButtonPageSelector
    private lateinit var btnBack: Button
    private lateinit var btnNext: Button
    private lateinit var btnEnd: Button
    /**
     * Back navigation is allowed only when the tutorial was opened without the first-time extra.
     */
    private var isBackEnable: Boolean = false
    private var isFirstTimeTutorial: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutorial)

        /* Imposta la toolbar della pagina di tutorial */
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        /* Ottiene il valore booleano che indica la prima apertura del tutorial */
        isFirstTimeTutorial = intent.getBooleanExtra(getString(R.string.intent_first_time_tutorial), false)
        /* Setta il valore di isBackEnable al valore opposto rispetto a isFirstTimeTutorial */
        isBackEnable = !isFirstTimeTutorial

        setSupportActionBar(toolbar)

        if(isBackEnable) {
            /* Se la gestione della back è abilitata imposto il button nell'actionbar */
            toolbar.setNavigationIcon(R.drawable.back)
            /* Imposta il listener sull'icona */
            toolbar.setNavigationOnClickListener{onBackPressed()}
        }

        initAdapter()
        initButtons()
    }

    private fun initButtons() {
        /* Title: initButtons
            Abstract: Inizializza tutti i buttons
            */
        buttonSelector = ButtonPageSelector(this)
        btnBack = findViewById(R.id.btn_previous)
        btnNext = findViewById(R.id.btn_next)
        btnEnd = findViewById(R.id.btn_end)

        /* Imposta per ogni button un listener che gestisce l'evento click */
        btnBack.setOnClickListener {
            val itemCount = fragmentPagerAdapter.itemCount
            // The lower bound of 1 keeps the position from dropping below 0. For example, from 1
            // it goes to 0, and at 0 nothing happens.
            if(pageItemPosition in 1..itemCount)
                pageItemPosition --
        }

        btnNext.setOnClickListener {
            val lastPosition = fragmentPagerAdapter.itemCount - 1
            if(pageItemPosition in 0..lastPosition)
                // For example, with 4 pages, position 2 becomes 3, which is the last page.
                pageItemPosition ++
        }

        btnEnd.setOnClickListener{
            savePreferences()

            // On a first run there is no earlier screen to return to, so MainActivity is started.
            // Otherwise finish() just returns to the activity that opened the tutorial.
            if(isFirstTimeTutorial){
                /* Lancio la MainActivity */
                val mainActivity = Intent(this, MainActivity::class.java)
                startActivity(mainActivity)
            }

            finish()
        }
    }

    private fun initAdapter() {
        /* Title: initAdapter
            Abstract: Inizializza il PagerAdapter
            */
        viewPager = findViewById(R.id.pager)
        fragmentPagerAdapter = MyPagerAdapter(supportFragmentManager)
        viewPager.adapter = fragmentPagerAdapter
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                pageItemPosition = position
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    private fun savePreferences() {
        /* Title: savePreferences
            Abstract: Memorizza nelle shared preferences il flag per cui non va più mostrato il tutorial
            all'avvio dell'app
            */
        val shared = this.getSharedPreferences(getString(R.string.preference_show_tutorial_key),
            Context.MODE_PRIVATE) ?: return

        with(shared.edit()) {
            // Storing false stops SplashActivity and PrivacyActivity from routing to the tutorial
            // on later launches.
            putBoolean(getString(R.string.preference_show_tutorial_key), false)
            // commit() is synchronous, so the flag is saved before finish() and any following
            // launch reads it.
            commit()
        }
    }



    private fun onChangeItemPosition(oldValue: Int, newValue: Int) {
        /* Title: onChangeItemPosition
            Input:
                - (Int) oldValue
                - (Int) newValue
            Abstract: Cambia il valore della pagina attiva e aggiorna lo stato del button
            Gestisce inoltre la visibilità dei buttons
            */
        viewPager.setCurrentItem(newValue)
        changeViewsVisibility(newValue)
    }

    private fun changeViewsVisibility(pageNumber: Int) {
        /* Title: changeViewsVisibility
            Input:
                - (Int) pageNumber
            Abstract: Modifica la visibilità dei componenti in base alla pagina
            */
        /* Seleziona il button relativo alla pagina corrente */
        buttonSelector.changeButtonState(pageNumber)
        /* Modifica la visibilità dei buttons */
        when(pageNumber) {
            // Positions run from 0 to 3. Only the first page hides Back, using INVISIBLE so the
            // layout keeps its space. The else branch covers the last page, where End replaces
            // Next.
            0 -> {
                btnBack.visibility = View.INVISIBLE
                btnNext.visibility = View.VISIBLE
                btnEnd.visibility = View.GONE
            }
            1 -> {
                btnBack.visibility = View.VISIBLE
                btnNext.visibility = View.VISIBLE
                btnEnd.visibility = View.GONE
            }
            2 -> {
                btnBack.visibility = View.VISIBLE
                btnNext.visibility = View.VISIBLE
                btnEnd.visibility = View.GONE
            }
            else -> {
                btnBack.visibility = View.VISIBLE
                btnNext.visibility = View.GONE
                btnEnd.visibility = View.VISIBLE
            }
        }
    }

    /**
     * On the first run the system back is swallowed, so the user can leave the tutorial only
     * through the End button.
     */
    override fun onBackPressed() {
        if (isBackEnable)
            super.onBackPressed()
    }

    /**
     * This is called by ButtonPageSelector. The assignment goes through the observer, so the pager
     * jumps to the chosen page.
     */
    override fun onClick(value: Int) {
        /* Update current page item position as Selected in ViewPager */
        pageItemPosition = value
    }

    /**
     * The item count is fixed at 4, and changeViewsVisibility and getItem assume positions 0 to 3.
     */
    class MyPagerAdapter(fm: FragmentManager): FragmentPagerAdapter(fm) {

        /* number of pages */
        val itemCount = 4

        override fun getItem(position: Int): Fragment {
            /* Title: getItem
            Input:
                - (Int) position
            Output:
                - (Fragment) createdFragment
            Abstract: Ritorna il fragment relativo alla posizione passata in ingresso
            */
            var newInstance: Fragment

            when (position) {
                // The second argument is the 1-based page number, one more than the pager
                // position.
                0 -> newInstance = TutorialGenericFragment.newInstance(R.layout.fragment_instruction_page_1, 1)
                1 -> newInstance = TutorialGenericFragment.newInstance(R.layout.fragment_instruction_page_2, 2)
                2 -> newInstance = TutorialGenericFragment.newInstance(R.layout.fragment_instruction_page_3, 3)
                else -> newInstance = TutorialGenericFragment.newInstance(R.layout.fragment_instruction_page_4, 4)
            }
            return newInstance
        }

        /* Ritorna il numero di pagine del ViewPager */
        override fun getCount(): Int {
            return itemCount
        }

    }
}
