/*
 * A fragment that inflates whatever layout resource its creator names, with no further view setup.
 * newInstance stores the layout id and a fragment id in the arguments, and onCreate copies them
 * into fields before onCreateView inflates layoutResId, so the arguments must be set before the
 * fragment is created.
 */
package it.velranix.authenticator.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

class TutorialGenericFragment : Fragment() {

    private var layoutResId : Int = 0
    private var fragmentId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This throws if arguments were never set, so create the fragment through newInstance.
        layoutResId = arguments!!.getInt("layoutResId")
        fragmentId = arguments!!.getInt("id")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        return inflater.inflate(layoutResId, container, false)
    }

    companion object {
        val LOG_TAG: String = TutorialGenericFragment::class.java.simpleName
        val TAG: String = TutorialGenericFragment::class.java.simpleName
        fun newInstance(layoutResId: Int, fragmentId: Int): TutorialGenericFragment {

            val fragment = TutorialGenericFragment()
            val args = Bundle().apply {
                putInt("layoutResId", layoutResId)
                putInt("id", fragmentId)
            }
            fragment.arguments = args
            return fragment
        }
    }

}
