/*
 * A fragment that shows the fragment_loader layout, optionally hiding its progress bar, and
 * installs the layout's toolbar as the host activity's action bar. Callers create it through
 * newInstance, which packs the id and the progress-bar flag into the arguments that onCreate and
 * onCreateView read back.
 */
package it.velranix.authenticator.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import it.velranix.authenticator.R

class LoadingFragment : Fragment() {

    private var fragmentId : Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are required: if the fragment is built without newInstance, the !! fails here.
        fragmentId = arguments!!.getInt("id")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val rootView =
            inflater.inflate(R.layout.fragment_loader, container, false)

        // GONE rather than INVISIBLE, so a hidden bar takes no layout space; a missing key reads
        // as false, but newInstance always sets it.
        rootView.findViewById<View>(R.id.progressBar1).visibility = if (arguments!!.getBoolean("showProgressBar"))
            View.VISIBLE
        else
            View.GONE

        val toolbar = rootView.findViewById<Toolbar>(R.id.toolbar)
        val appCompatActivity = activity as AppCompatActivity
        if(activity!=null){
            appCompatActivity.setSupportActionBar(toolbar)
        }

        return rootView
    }

    companion object {
        val LOG_TAG: String = LoadingFragment::class.java.simpleName
        val TAG: String = LoadingFragment::class.java.simpleName
        /**
         * showProgressBar defaults to true, so newInstance(id) gives a visible spinner.
         */
        fun newInstance(fragmentId : Int,
                        showProgressBar : Boolean = true)
                : LoadingFragment {
            val fragment = LoadingFragment()

            val args = Bundle().apply {
                putInt("id",fragmentId)
                putBoolean("showProgressBar",showProgressBar)
            }
            fragment.arguments = args
            return fragment
        }
    }
}
