/*
 * Lets the user create an app-lock PIN, or replace an existing one, and chooses the mode from
 * whether a PIN is stored in the USER_DATA preferences. Twelve single-character boxes in three
 * rows (old, new and confirmation) have text watchers that rebuild the cached oldPin, enterPin and
 * confirmPin strings on every change and move focus forward, while key listeners move focus back
 * when backspace is pressed in an empty box. A shared SHOW/HIDE label switches masking for all
 * boxes, and focus listeners apply the current mode again to the box before the one that gains
 * focus. When the button is tapped, onClick checks the cached strings, and updatePin then posts
 * the new PIN with the user id. On a successful reply it saves the PIN locally and closes the
 * screen.
 */
package com.solvotor.extam.ui

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.KeyEvent
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.solvotor.extam.R
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.utils.Utils
import kotlinx.android.synthetic.main.activity_create_update_pin.*
import org.json.JSONObject

/**
 * The activity registers itself as the click listener of the set-pin button, so onClick is the
 * single path from the form to the network call in updatePin.
 */
class CreateUpdatePinActivity : AppCompatActivity(), View.OnClickListener {
    private val TAG = "CreateUpdatePinActivity"
    /**
     * Holds the USER_DATA preferences, set in onCreate. onCreate, onClick and updatePin all read
     * APP_LOCK_PIN from it, and updatePin also writes it.
     */
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Holds the new PIN joined from the four enter boxes. It stays null until one of those boxes
     * first changes, and onClick treats null the same as empty.
     */
    private var enterPin:String? = null
    /**
     * Holds the confirmation PIN joined from the four confirm boxes. It is rebuilt on each change
     * to any of them and compared with enterPin in onClick.
     */
    private var confirmPin:String? = null
    /**
     * Holds the old PIN joined from the four old boxes. It is only checked in update mode, where
     * it must equal the stored APP_LOCK_PIN text exactly.
     */
    private var oldPin:String? = null
    private val service = VolleyRequestService()
    /**
     * The controller is built from the service above when the activity is constructed, so it
     * exists before onCreate and is reused for every updatePin request.
     */
    private val apiController = VolleyController(service)
    /**
     * This is set in onCreate before the button listener is attached. Because of that, onClick can
     * show it and the request callback can dismiss it without a lateinit failure.
     */
    private lateinit var progressDialog:Dialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_update_pin)
        sharedPreferences=getSharedPreferences("USER_DATA",Context.MODE_PRIVATE)
        // A single dialog instance is created here and reused. onClick shows it just before
        // updatePin, and the response callback dismisses it.
        progressDialog=Utils.progressDialog(this)
        // A null or empty stored pin means no pin exists yet. In that case the old pin row is
        // hidden and only new and confirmation pins are asked for.
        // SplashActivity stores the text "null" when the user has no PIN: that is no PIN too.
        if(sharedPreferences.getString("APP_LOCK_PIN", null).let { it.isNullOrEmpty() || it == "null" }){
            toolbar!!.title=getString(R.string.create_pin)
            btnSetPin.text=getString(R.string.create_pin)
            layoutOld.visibility=View.GONE
            tvEnterPin.text = "Enter Pin"
        }else{
            // Update mode: a PIN is already stored, so the old-pin row is shown. onClick will then
            // also require the old PIN to match the stored value.
            toolbar!!.title=getString(R.string.update_pin)
            btnSetPin.text=getString(R.string.update_pin)
            layoutOld.visibility=View.VISIBLE
            tvEnterPin.text = "Enter New Pin"
        }
        // The toolbar is styled and installed as the action bar after its title is set, and the
        // back arrow closes the screen without saving anything.
        toolbar!!.setTitleTextColor(resources.getColor(R.color.colorText))
        toolbar!!.setNavigationIcon(R.drawable.ic_back)
        setSupportActionBar(toolbar)
        toolbar!!.setNavigationOnClickListener {
            finish()
        }
        // The four old-pin boxes form a chain. Each change rebuilds oldPin, and a non-empty box
        // moves focus on to the next one.
        etOldPin1.addTextChangedListener(object:TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            // This runs on deletions as well as on typing, so oldPin always reflects the current
            // contents. Focus only moves forward when the box still holds text after the change.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                addOldCode()
                if(s!=null && s.isNotEmpty()){
                    etOldPin2.requestFocus()
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }

        })

        // When focus arrives at the second box, the first box gets the masking mode that matches
        // the label again, provided it has text. "HIDE" on the label means the digits are
        // currently visible, and "SHOW" means they are masked.
        etOldPin2.setOnFocusChangeListener { _, hasFocus ->
            if(hasFocus){
                if(etOldPin1.text!!.isNotEmpty()) {
                    // Only the exact texts "HIDE" and "SHOW" are matched. Any other label text
                    // leaves the box's transformation unchanged.
                    if (tvHideShow.text == "HIDE") {
                        etOldPin1.transformationMethod = HideReturnsTransformationMethod.getInstance()
                        etOldPin1.setSelection(etOldPin1.text!!.length)
                    } else if (tvHideShow.text == "SHOW") {
                        etOldPin1.transformationMethod = PasswordTransformationMethod()
                        etOldPin1.setSelection(etOldPin1.text!!.length)
                    }
                }
            }
        }
        etOldPin2.addTextChangedListener(object:TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                addOldCode()
                if(s!=null && s.isNotEmpty()){
                    etOldPin3.requestFocus()
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }

        })

        etOldPin3.setOnFocusChangeListener { _, hasFocus ->
            if(hasFocus){
                if(etOldPin2.text!!.isNotEmpty()) {
                    if (tvHideShow.text == "HIDE") {
                        etOldPin2.transformationMethod = HideReturnsTransformationMethod.getInstance()
                        etOldPin2.setSelection(etOldPin1.text!!.length)
                    } else if (tvHideShow.text == "SHOW") {
                        etOldPin2.transformationMethod = PasswordTransformationMethod()
                        etOldPin2.setSelection(etOldPin1.text!!.length)
                    }
                }
            }
        }
        etOldPin3.addTextChangedListener(object:TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                addOldCode()
                if(s!=null && s.isNotEmpty()){
                    etOldPin4.requestFocus()
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }

        })

        etOldPin4.setOnFocusChangeListener { _, hasFocus ->
            if(hasFocus){
                if(etOldPin3.text!!.isNotEmpty()) {
                    if (tvHideShow.text == "HIDE") {
                        etOldPin3.transformationMethod = HideReturnsTransformationMethod.getInstance()
                        etOldPin3.setSelection(etOldPin1.text!!.length)
                    } else if (tvHideShow.text == "SHOW") {
                        etOldPin3.transformationMethod = PasswordTransformationMethod()
                        etOldPin3.setSelection(etOldPin1.text!!.length)
                    }
                }
            }
        }
        // The last old box has no next box, so its watcher only rebuilds oldPin.
        etOldPin4.addTextChangedListener(object:TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                addOldCode()
            }

            override fun afterTextChanged(s: Editable?) {
            }

        })
        // Each box in a row gets a backspace listener. Box 1 requests its own focus, and boxes 2
        // to 4 move focus to the box before them.
        etOldPin1.setOnKeyListener { _, keycode, event ->
            if (KeyEvent.KEYCODE_DEL == event.keyCode) {
                // The check only acts on the key release. By then the default handling of the key
                // press has already removed the digit, so an empty box here means the user is
                // backspacing past it.
                if (event.action == KeyEvent.ACTION_UP) {
                    //this is for backspace
                    if(etOldPin1.text!!.trim().isEmpty()){
                        etOldPin1.requestFocus()
                    }
                }
            }
            // Returning false leaves the key event unconsumed, so the box's normal deletion
            // handling still runs.
            false
        }
        etOldPin2.setOnKeyListener { _, keycode, event ->
            if (KeyEvent.KEYCODE_DEL == event.keyCode) {
                if (event.action == KeyEvent.ACTION_UP) {
                    //this is for backspace
                    if(etOldPin2.text!!.trim().isEmpty()){
                        etOldPin1.requestFocus()
                    }
                }
            }
            false
        }
        etOldPin3.setOnKeyListener { _, keycode, event ->
            if (KeyEvent.KEYCODE_DEL == event.keyCode) {
                if (event.action == KeyEvent.ACTION_UP) {
                    //this is for backspace
                    if(etOldPin3.text!!.trim().isEmpty()){
                        etOldPin2.requestFocus()
                    }
                }
            }
            false
        }
        etOldPin4.setOnKeyListener { _, keycode, event ->
            if (KeyEvent.KEYCODE_DEL == event.keyCode) {
                if (event.action == KeyEvent.ACTION_UP) {
                    //this is for backspace
                    if(etOldPin4.text!!.trim().isEmpty()){
                        etOldPin3.requestFocus()
                    }
                }
            }
            false
        }


        // The new-PIN row repeats the old-row pattern: each change rebuilds enterPin, and a
        // non-empty box moves focus to the next enter box.
        etEnterPin1.addTextChangedListener(object:TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                addEnterCode()
                if(s!=null && s.isNotEmpty()){
                    etEnterPin2.requestFocus()
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }

        })

        // This focus listener applies the current label mode again to the first enter box once the
        // second one gains focus, in the same way as for the old row.
        etEnterPin2.setOnFocusChangeListener { _, hasFocus ->
            if(hasFocus){
                if(etEnterPin1.text!!.isNotEmpty()) {
                    if (tvHideShow.text == "HIDE") {
                        etEnterPin1.transformationMethod = HideReturnsTransformationMethod.getInstance()
                        etEnterPin1.setSelection(etOldPin1.text!!.length)
                    } else if (tvHideShow.text == "SHOW") {
                        etEnterPin1.transformationMethod = PasswordTransformationMethod()
                        etEnterPin1.setSelection(etOldPin1.text!!.length)
                    }
                }
            }
        }
        etEnterPin2.addTextChangedListener(object:TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                addEnterCode()
                if(s!=null && s.isNotEmpty()){
                    etEnterPin3.requestFocus()
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }

        })

        etEnterPin3.setOnFocusChangeListener { _, hasFocus ->
            if(hasFocus){
                if(etEnterPin2.text!!.isNotEmpty()) {
                    if (tvHideShow.text == "HIDE") {
                        etEnterPin2.transformationMethod = HideReturnsTransformationMethod.getInstance()
                        etEnterPin2.setSelection(etOldPin1.text!!.length)
                    } else if (tvHideShow.text == "SHOW") {
                        etEnterPin2.transformationMethod = PasswordTransformationMethod()
                        etEnterPin2.setSelection(etOldPin1.text!!.length)
                    }
                }
            }
        }
        etEnterPin3.addTextChangedListener(object:TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                addEnterCode()
                if(s!=null && s.isNotEmpty()){
                    etEnterPin4.requestFocus()
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }

        })

        etEnterPin4.setOnFocusChangeListener { _, hasFocus ->
            if(hasFocus){
                if(etEnterPin3.text!!.isNotEmpty()) {
                    if (tvHideShow.text == "HIDE") {
                        etEnterPin3.transformationMethod = HideReturnsTransformationMethod.getInstance()
                        etEnterPin3.setSelection(etOldPin1.text!!.length)
                    } else if (tvHideShow.text == "SHOW") {
                        etEnterPin3.transformationMethod = PasswordTransformationMethod()
                        etEnterPin3.setSelection(etOldPin1.text!!.length)
                    }
                }
            }
        }
        // The last enter box only rebuilds enterPin, because there is no further box to move focus
        // to.
        etEnterPin4.addTextChangedListener(object:TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                addEnterCode()
            }

            override fun afterTextChanged(s: Editable?) {
            }

        })
        // Backspace handling for the new-PIN row. An empty box hands focus back to the box before
        // it, and box 1 keeps its own focus.
        etEnterPin1.setOnKeyListener { _, keycode, event ->
            if (KeyEvent.KEYCODE_DEL == event.keyCode) {
                if (event.action == KeyEvent.ACTION_UP) {
                    //this is for backspace
                    if(etEnterPin1.text!!.trim().isEmpty()){
                        etEnterPin1.requestFocus()
                    }
                }
            }
            false
        }
        etEnterPin2.setOnKeyListener { _, keycode, event ->
            if (KeyEvent.KEYCODE_DEL == event.keyCode) {
                if (event.action == KeyEvent.ACTION_UP) {
                    //this is for backspace
                    if(etEnterPin2.text!!.trim().isEmpty()){
                        etEnterPin1.requestFocus()
                    }
                }
            }
            false
        }
        etEnterPin3.setOnKeyListener { _, keycode, event ->
            if (KeyEvent.KEYCODE_DEL == event.keyCode) {
                if (event.action == KeyEvent.ACTION_UP) {
                    //this is for backspace
                    if(etEnterPin3.text!!.trim().isEmpty()){
                        etEnterPin2.requestFocus()
                    }
                }
            }
            false
        }
        etEnterPin4.setOnKeyListener { _, keycode, event ->
            if (KeyEvent.KEYCODE_DEL == event.keyCode) {
                if (event.action == KeyEvent.ACTION_UP) {
                    //this is for backspace
                    if(etEnterPin4.text!!.trim().isEmpty()){
                        etEnterPin3.requestFocus()
                    }
                }
            }
            false
        }


        // The confirmation row works the same way and feeds confirmPin, which onClick compares
        // with enterPin.
        etConfirmPin1.addTextChangedListener(object:TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                addConfirmCode()
                if(s!=null && s.isNotEmpty()){
                    etConfirmPin2.requestFocus()
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }

        })

        etConfirmPin2.setOnFocusChangeListener { _, hasFocus ->
            if(hasFocus){
                if(etConfirmPin1.text!!.isNotEmpty()) {
                    if (tvHideShow.text == "HIDE") {
                        etConfirmPin1.transformationMethod = HideReturnsTransformationMethod.getInstance()
                        etConfirmPin1.setSelection(etOldPin1.text!!.length)
                    } else if (tvHideShow.text == "SHOW") {
                        etConfirmPin1.transformationMethod = PasswordTransformationMethod()
                        etConfirmPin1.setSelection(etOldPin1.text!!.length)
                    }
                }
            }
        }
        etConfirmPin2.addTextChangedListener(object:TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                addConfirmCode()
                if(s!=null && s.isNotEmpty()){
                    etConfirmPin3.requestFocus()
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }

        })

        etConfirmPin3.setOnFocusChangeListener { _, hasFocus ->
            if(hasFocus){
                if(etConfirmPin2.text!!.isNotEmpty()) {
                    if (tvHideShow.text == "HIDE") {
                        etConfirmPin2.transformationMethod = HideReturnsTransformationMethod.getInstance()
                        etConfirmPin2.setSelection(etOldPin1.text!!.length)
                    } else if (tvHideShow.text == "SHOW") {
                        etConfirmPin2.transformationMethod = PasswordTransformationMethod()
                        etConfirmPin2.setSelection(etOldPin1.text!!.length)
                    }
                }
            }
        }
        etConfirmPin3.addTextChangedListener(object:TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                addConfirmCode()
                if(s!=null && s.isNotEmpty()){
                    etConfirmPin4.requestFocus()
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }

        })

        etConfirmPin4.setOnFocusChangeListener { _, hasFocus ->
            if(hasFocus){
                if(etConfirmPin3.text!!.isNotEmpty()) {
                    if (tvHideShow.text == "HIDE") {
                        etConfirmPin3.transformationMethod = HideReturnsTransformationMethod.getInstance()
                        etConfirmPin3.setSelection(etOldPin1.text!!.length)
                    } else if (tvHideShow.text == "SHOW") {
                        etConfirmPin3.transformationMethod = PasswordTransformationMethod()
                        etConfirmPin3.setSelection(etOldPin1.text!!.length)
                    }
                }
            }
        }
        // The last confirm box only rebuilds confirmPin.
        etConfirmPin4.addTextChangedListener(object:TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                addConfirmCode()
            }

            override fun afterTextChanged(s: Editable?) {
            }

        })
        // Backspace handling for the confirmation row follows the same pattern as the other two
        // rows.
        etConfirmPin1.setOnKeyListener { _, keycode, event ->
            if (KeyEvent.KEYCODE_DEL == event.keyCode) {
                if (event.action == KeyEvent.ACTION_UP) {
                    //this is for backspace
                    if(etConfirmPin1.text!!.trim().isEmpty()){
                        etConfirmPin1.requestFocus()
                    }
                }
            }
            false
        }
        etConfirmPin2.setOnKeyListener { _, keycode, event ->
            if (KeyEvent.KEYCODE_DEL == event.keyCode) {
                if (event.action == KeyEvent.ACTION_UP) {
                    //this is for backspace
                    if(etConfirmPin2.text!!.trim().isEmpty()){
                        etConfirmPin1.requestFocus()
                    }
                }
            }
            false
        }
        etConfirmPin3.setOnKeyListener { _, keycode, event ->
            if (KeyEvent.KEYCODE_DEL == event.keyCode) {
                if (event.action == KeyEvent.ACTION_UP) {
                    //this is for backspace
                    if(etConfirmPin3.text!!.trim().isEmpty()){
                        etConfirmPin2.requestFocus()
                    }
                }
            }
            false
        }
        etConfirmPin4.setOnKeyListener { _, keycode, event ->
            if (KeyEvent.KEYCODE_DEL == event.keyCode) {
                if (event.action == KeyEvent.ACTION_UP) {
                    //this is for backspace
                    if(etConfirmPin4.text!!.trim().isEmpty()){
                        etConfirmPin3.requestFocus()
                    }
                }
            }
            false
        }

        // The label text is the only record of the masking state. Tapping switches it and applies
        // the matching transformation to all twelve boxes, including the hidden old row.
        layoutHideShow.setOnClickListener {
            // "SHOW" means the boxes are currently masked. This branch reveals them with
            // HideReturnsTransformationMethod and changes the label to "HIDE".
            if(tvHideShow.text == "SHOW"){
                tvHideShow.text = "HIDE"
                ivEye.setImageResource(R.drawable.ic_visibility_off)
                etOldPin1.transformationMethod = HideReturnsTransformationMethod.getInstance()
                // Each transformation change is followed by setSelection at the box's own text
                // length, which puts the cursor after the digit.
                etOldPin1.setSelection(etOldPin1.text!!.length)
                etOldPin2.transformationMethod = HideReturnsTransformationMethod.getInstance()
                etOldPin2.setSelection(etOldPin2.text!!.length)
                etOldPin3.transformationMethod = HideReturnsTransformationMethod.getInstance()
                etOldPin3.setSelection(etOldPin3.text!!.length)
                etOldPin4.transformationMethod = HideReturnsTransformationMethod.getInstance()
                etOldPin4.setSelection(etOldPin4.text!!.length)
                etEnterPin1.transformationMethod = HideReturnsTransformationMethod.getInstance()
                etEnterPin1.setSelection(etEnterPin1.text!!.length)
                etEnterPin2.transformationMethod = HideReturnsTransformationMethod.getInstance()
                etEnterPin2.setSelection(etEnterPin2.text!!.length)
                etEnterPin3.transformationMethod = HideReturnsTransformationMethod.getInstance()
                etEnterPin3.setSelection(etEnterPin3.text!!.length)
                etEnterPin4.transformationMethod = HideReturnsTransformationMethod.getInstance()
                etEnterPin4.setSelection(etEnterPin4.text!!.length)
                etConfirmPin1.transformationMethod = HideReturnsTransformationMethod.getInstance()
                etConfirmPin1.setSelection(etConfirmPin1.text!!.length)
                etConfirmPin2.transformationMethod = HideReturnsTransformationMethod.getInstance()
                etConfirmPin2.setSelection(etConfirmPin2.text!!.length)
                etConfirmPin3.transformationMethod = HideReturnsTransformationMethod.getInstance()
                etConfirmPin3.setSelection(etConfirmPin3.text!!.length)
                etConfirmPin4.transformationMethod = HideReturnsTransformationMethod.getInstance()
                etConfirmPin4.setSelection(etConfirmPin4.text!!.length)
            }else {
                // The reverse switch masks every box with a new PasswordTransformationMethod and
                // sets the label back to "SHOW", so the focus listeners mask boxes again as they
                // are left.
                tvHideShow.text = "SHOW"
                ivEye.setImageResource(R.drawable.ic_visibility)
                etOldPin1.transformationMethod = PasswordTransformationMethod()
                etOldPin1.setSelection(etOldPin1.text!!.length)
                etOldPin2.transformationMethod = PasswordTransformationMethod()
                etOldPin2.setSelection(etOldPin2.text!!.length)
                etOldPin3.transformationMethod = PasswordTransformationMethod()
                etOldPin3.setSelection(etOldPin3.text!!.length)
                etOldPin4.transformationMethod = PasswordTransformationMethod()
                etOldPin4.setSelection(etOldPin4.text!!.length)
                etEnterPin1.transformationMethod = PasswordTransformationMethod()
                etEnterPin1.setSelection(etEnterPin1.text!!.length)
                etEnterPin2.transformationMethod = PasswordTransformationMethod()
                etEnterPin2.setSelection(etEnterPin2.text!!.length)
                etEnterPin3.transformationMethod = PasswordTransformationMethod()
                etEnterPin3.setSelection(etEnterPin3.text!!.length)
                etEnterPin4.transformationMethod = PasswordTransformationMethod()
                etEnterPin4.setSelection(etEnterPin4.text!!.length)
                etConfirmPin1.transformationMethod = PasswordTransformationMethod()
                etConfirmPin1.setSelection(etConfirmPin1.text!!.length)
                etConfirmPin2.transformationMethod = PasswordTransformationMethod()
                etConfirmPin2.setSelection(etConfirmPin2.text!!.length)
                etConfirmPin3.transformationMethod = PasswordTransformationMethod()
                etConfirmPin3.setSelection(etConfirmPin3.text!!.length)
                etConfirmPin4.transformationMethod = PasswordTransformationMethod()
                etConfirmPin4.setSelection(etConfirmPin4.text!!.length)
            }

        }
        // The button is connected last, after every watcher exists, so the cached PIN strings are
        // kept up to date before any tap can read them.
        btnSetPin.setOnClickListener(this)
    }

    /**
     * The four old boxes are joined in order, with each box's text trimmed first. For example,
     * "1", "2", "3" and "4" give "1234", while an empty second box gives "134".
     */
    private fun addOldCode(){
        oldPin = etOldPin1.text!!.trim().toString()+etOldPin2.text!!.trim().toString()+etOldPin3.text!!.trim().toString()+etOldPin4.text!!.trim().toString()
    }

    /**
     * The new PIN is joined the same way. A gap in any box shortens the result, and onClick then
     * rejects it on the length check.
     */
    private fun addEnterCode(){
        enterPin = etEnterPin1.text!!.trim().toString()+etEnterPin2.text!!.trim().toString()+etEnterPin3.text!!.trim().toString()+etEnterPin4.text!!.trim().toString()
    }

    /**
     * The confirmation PIN is joined the same way, so both compared strings are built by identical
     * rules.
     */
    private fun addConfirmCode(){
        confirmPin = etConfirmPin1.text!!.trim().toString()+etConfirmPin2.text!!.trim().toString()+etConfirmPin3.text!!.trim().toString()+etConfirmPin4.text!!.trim().toString()
    }

    /**
     * v is forced non-null, and only the set-pin button is handled. Other ids fall through the
     * when without any effect.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.btnSetPin -> {
                // The mode is decided again from the stored value at tap time, with the same null,
                // empty or "null" rule as in onCreate.
                if(sharedPreferences.getString("APP_LOCK_PIN", null).let { it.isNullOrEmpty() || it == "null" }){
                    // Create-mode checks run in order and stop at the first failure, each showing
                    // its own toast. For example, "12" with confirmation "1234" fails at the
                    // length check before the two strings are ever compared.
                    if(enterPin.isNullOrEmpty()){
                        Toast.makeText(applicationContext,"Please enter 4 digit pin",Toast.LENGTH_SHORT).show()
                    }else if(enterPin!!.length < 4){
                        Toast.makeText(applicationContext,"Pin must be 4 digits",Toast.LENGTH_SHORT).show()
                    }else if(confirmPin.isNullOrEmpty()){
                        Toast.makeText(applicationContext,"Please enter 4 digit confirmation pin",Toast.LENGTH_SHORT).show()
                    }else if(confirmPin!!.length < 4){
                        Toast.makeText(applicationContext,"Confirmation Pin must be 4 digits",Toast.LENGTH_SHORT).show()
                    }else if(enterPin != confirmPin){
                        Toast.makeText(applicationContext,"Both pin should be same",Toast.LENGTH_SHORT).show()
                    }else{
                        // The dialog is shown before the request starts, and the callback in
                        // updatePin dismisses it.
                        progressDialog.show()
                        updatePin()
                    }
                }else{
                    // Update-mode checks also test the new and confirmation PINs first, then the
                    // old PIN, and check that new and confirmation match only at the end.
                    if(enterPin.isNullOrEmpty()){
                        Toast.makeText(applicationContext,"Please enter new 4 digit pin",Toast.LENGTH_SHORT).show()
                    }else if(enterPin!!.length < 4){
                        Toast.makeText(applicationContext,"New Pin must be 4 digits",Toast.LENGTH_SHORT).show()
                    }else if(confirmPin.isNullOrEmpty()){
                        Toast.makeText(applicationContext,"Please enter 4 digit confirmation pin",Toast.LENGTH_SHORT).show()
                    }else if(confirmPin!!.length < 4){
                        Toast.makeText(applicationContext,"Confirmation Pin must be 4 digits",Toast.LENGTH_SHORT).show()
                    }else if(oldPin.isNullOrEmpty()){
                        Toast.makeText(applicationContext,"Please enter old 4 digit pin",Toast.LENGTH_SHORT).show()
                    }else if(oldPin != sharedPreferences.getString("APP_LOCK_PIN", null)){
                        Toast.makeText(applicationContext,"Incorrect Old Pin",Toast.LENGTH_SHORT).show()
                    }else if(enterPin != confirmPin){
                        Toast.makeText(applicationContext,"Both pin should be same",Toast.LENGTH_SHORT).show()
                    }else{
                        progressDialog.show()
                        updatePin()
                    }

                }
            }
        }
    }

    /**
     * Builds a JSON body from enterPin and the stored user id and posts it. All follow-up work
     * happens in the callback.
     */
    private fun updatePin() {
        val jsonObject=JSONObject()
        jsonObject.put("AppLockPin",enterPin)
        // USER_ID is read from the same preferences. If the key is absent, the text "0" is sent
        // instead.
        jsonObject.put("UserId",sharedPreferences.getString("USER_ID","0"))
        apiController.post("users/UpdateAppLockPin",applicationContext,jsonObject){
            // A null response skips both the save and the toast and only dismisses the dialog, so
            // the user can tap again.
            if(it != null) {
                // org.json's getBoolean and getString throw JSONException when a key is missing,
                // so the reply must contain both IsSuccess and Message.
                if(it.getBoolean("IsSuccess")) {
                    val editor = sharedPreferences.edit()
                    // The new PIN is saved locally only after the server reports success. This
                    // keeps the stored value, which decides the mode and checks the old PIN, in
                    // line with the server.
                    editor.putString("APP_LOCK_PIN",enterPin)
                    editor.apply()
                    // Closes the screen only on success. On failure the entered digits stay in
                    // place so they can be corrected.
                    finish()
                }
                // The server's Message text is shown after success and after failure alike.
                Toast.makeText(this,it.getString("Message"),Toast.LENGTH_SHORT).show()
            }
            // The dialog is dismissed on every callback, whether the response was null, successful
            // or failed.
            progressDialog.dismiss()
        }
    }
}
