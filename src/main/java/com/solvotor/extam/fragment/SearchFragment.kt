/*
 * Runs a live search screen. Each non-empty edit of the search field first passes the network
 * check, then shows the progress bar and requests autocomplete results for the typed term. The
 * request carries the stored user id and MainActivity's account id. The reply handler ignores
 * replies for outdated terms, or replies that arrive after the view is gone. Otherwise it either
 * fills the RecyclerView with a SearchAdapter over the Gson-parsed SearchList, or shows the
 * no-data text and animation. latestTerm is the state linking each request to its reply, and
 * sharedPreferences must be assigned in onViewCreated before any edit triggers a request.
 */
package com.solvotor.extam.fragment

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.solvotor.extam.R
import com.solvotor.extam.adapter.SearchAdapter
import com.solvotor.extam.data.SearchList
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.Utils
import com.google.gson.Gson

class SearchFragment : Fragment() {

    private val TAG = "SearchFragment"
    /**
     * One controller is built per fragment instance, and getSearchData sends every request through
     * it.
     */
    val service   = VolleyRequestService()
    val apiController = VolleyController(service)
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Stays null until the first request; afterwards it always holds the most recently sent term.
     */
    private var latestTerm: String? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // ActionBar hidden
        (activity as MainActivity).supportActionBar!!.hide()
        // Must run before the text watcher can fire, because getSearchData reads USER_ID from this
        // lateinit field.
        sharedPreferences = activity!!.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)

        // Asks for the soft keyboard on whatever view currently has focus in the activity.
        val v: View? = activity!!.currentFocus
        val imm: InputMethodManager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT)

        requireView().findViewById<EditText>(R.id.etSearch).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                // An empty field, for example after clearing the text, sends nothing and leaves
                // the previous results on screen.
                if(s!!.isNotEmpty()){
                    // The check runs on every edit; when it fails, the progress bar is hidden and
                    // a toast is shown instead of a request.
                    if(Utils().verifyAvailableNetwork(activity!!)){
                        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                        getSearchData(s.toString())
                    }else{
                        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                        Toast.makeText(activity,getString(R.string.no_internet),Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })

        // The keyboard is hidden using the icon's window token before the activity handles back,
        // so it does not stay open over the previous screen.
        requireView().findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            val v = requireView().findViewById<ImageView>(R.id.ivBack)
            if (v != null) {
                val manager: InputMethodManager = v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                manager.hideSoftInputFromWindow(requireView().findViewById<ImageView>(R.id.ivBack).windowToken, 0)
            }
            activity!!.onBackPressed()
        }
    }


    /**
     * Builds a GET URL relative to the controller and sends it. The result is applied to the views
     * asynchronously by the callback, not returned.
     */
    private fun getSearchData(term: String){
        // The term is URL-encoded, and a missing USER_ID is sent as the literal text "null".
        val url = "Commons/SearchAutoComplete/?loginUserId="+sharedPreferences.getString("USER_ID","null")+"&accountId="+MainActivity.mainAccountId+"&term="+Uri.encode(term)
        // Typing "a" then "ab" sends two requests and leaves latestTerm as "ab", so a late reply
        // for "a" is dropped.
        latestTerm = term
        // Responses can arrive in any order, so only the reply for the most recent term is
        // shown.
        apiController.get(url,activity!!){ response ->
            if (view == null || activity == null || term != latestTerm) return@get
            if(requireView().findViewById<RecyclerView>(R.id.recyclerViewSearch)!=null){
                if(response!=null){
                    // A reply is shown as results only when IsSuccess is present and true; a
                    // missing or false flag takes the same no-data path as a null reply.
                    if(response.has("IsSuccess") && response.getBoolean("IsSuccess")){
                        val data = Gson().fromJson(response.toString(),SearchList::class.java)
                        // Each successful reply installs a new layout manager and adapter,
                        // replacing the earlier list entirely rather than merging into it.
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewSearch).layoutManager = LinearLayoutManager(activity,LinearLayoutManager.VERTICAL,false)
                        val adapter = SearchAdapter(activity!!,data)
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewSearch).adapter = adapter
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewSearch).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
                        requireView().findViewById<LottieAnimationView>(R.id.animation).visibility = View.GONE
                    }else{
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewSearch).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                        // The no-data text is faded with R.anim.fade_out each time, while the
                        // Lottie animation is made visible and restarted.
                        requireView().findViewById<TextView>(R.id.tvNoData).startAnimation(AnimationUtils.loadAnimation(activity, R.anim.fade_out))
                        requireView().findViewById<LottieAnimationView>(R.id.animation).visibility = View.VISIBLE
                        requireView().findViewById<LottieAnimationView>(R.id.animation).playAnimation()
                    }
                }else{
                    requireView().findViewById<RecyclerView>(R.id.recyclerViewSearch).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvNoData).startAnimation(AnimationUtils.loadAnimation(activity, R.anim.fade_out))
                    requireView().findViewById<LottieAnimationView>(R.id.animation).visibility = View.VISIBLE
                    requireView().findViewById<LottieAnimationView>(R.id.animation).playAnimation()
                }
            }
            // Runs for every reply that passes the guard, whatever its outcome. A dropped stale
            // reply leaves the bar visible until the reply for the latest term arrives.
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        }
    }
}
