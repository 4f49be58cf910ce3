package com.solvotor.extam.ui

import com.solvotor.extam.request.VolleyRequestService
import android.app.DatePickerDialog
import android.app.Dialog
import android.text.Editable
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.expensemanager.util.VolleySingleton
import com.solvotor.extam.R
import com.solvotor.extam.adapter.PopupItemAdapter
import com.solvotor.extam.adapter.ScheduleItemAdapter
import com.solvotor.extam.data.ScheduleItemList
import com.solvotor.extam.utils.Utils
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class CreateUpdateCreditEntriesActivity : AppCompatActivity(), View.OnClickListener {

    /**************Variables**************/
    private lateinit var acItem: EditText
    private lateinit var recyclerViewPopupItems: RecyclerView
    private var popupItemsArrayList: ArrayList<String> = ArrayList()

    private var isScheduled = false
    private var scheduleItemTotal = 0.0
    private var isNotify = false

    private var scheduleItemArrayList: ArrayList<ScheduleItemList> = ArrayList()
    private var scheduleItemAdapter: ScheduleItemAdapter? = null

    private var updateSchedule = false
    private var schedulePosi = 0
    private var itemPosi = 0

    private lateinit var scheduleDialog: Dialog
    private lateinit var etScheduleDate: EditText
    private lateinit var etScheduleAmount: EditText
    private lateinit var etScheduleRemarks: EditText

    private var uYear = 0
    private var uMonth = 0
    private var uDay = 0


    /**************AutoComplete**************/
    private fun getItems() {
        // The typed term is URL-encoded so that spaces and symbols do not break the query string.
        val urlItems = "${VolleyRequestService.BASE_URL}commons/GetItemsAutocomplete?term=${URLEncoder.encode(acItem.text.toString(), "UTF-8")}&accountId=${MainActivity.mainAccountId}"
        val itemsRequest = StringRequest(
            Request.Method.GET, urlItems,
            Response.Listener<String> { response ->
                val jk = response.toString()
                val str = JSONObject(jk)
                // Clears the list before parsing so that each response replaces the earlier
                // suggestions. The same list object is handed to a new adapter each time.
                popupItemsArrayList.clear()
                val sucess = str.getBoolean("IsSuccess")
                // When IsSuccess is false the popup is hidden. A network error leaves it as it
                // was.
                if (sucess) {
                    val joArray = str.getJSONArray("Data")
                    for (i in 0 until joArray.length()) {
                        popupItemsArrayList.add(joArray.get(i).toString())
                    }
                    recyclerViewPopupItems.layoutManager = LinearLayoutManager(
                        this,
                        LinearLayoutManager.VERTICAL,
                        false
                    )
                    val popupItemAdapter = PopupItemAdapter(
                        this,
                        popupItemsArrayList,
                        "Credit"
                    )
                    recyclerViewPopupItems.adapter = popupItemAdapter
                    recyclerViewPopupItems.setVisibility(View.VISIBLE)
                } else {
                    recyclerViewPopupItems.setVisibility(View.GONE)
                }
            },
            Response.ErrorListener { error ->
            })
        // Timeout is 6000 ms with zero retries, so a slow reply is dropped rather than sent again.
        itemsRequest.setRetryPolicy(
            DefaultRetryPolicy(
                6000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )
        VolleySingleton.getInstance(applicationContext!!).addToRequestQueue(itemsRequest)
    }

    private fun scheduleListDialog() {
        scheduleDialog = Dialog(this, R.style.CustomDialogTheme)
        scheduleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        scheduleDialog.setContentView(R.layout.dialog_schedule_items)
        etScheduleDate = scheduleDialog.findViewById(R.id.etScheduleDate)
        etScheduleAmount = scheduleDialog.findViewById(R.id.etScheduleAmount)
        etScheduleRemarks = scheduleDialog.findViewById(R.id.etScheduleRemarks)

        val btnCancel = scheduleDialog.findViewById<TextView>(R.id.btnCancel)
        val btnSave = scheduleDialog.findViewById<TextView>(R.id.btnSave)

        etScheduleDate.setOnClickListener {
            val calendar = Calendar.getInstance()
            val year = calendar.get(Calendar.YEAR)
            val month = calendar.get(Calendar.MONTH)
            val day = calendar.get(Calendar.DAY_OF_MONTH)
            val datePickerDialog = DatePickerDialog(
                this,
                { view, year, month, dayOfMonth ->
                    val etDate = java.lang.StringBuilder().append(dayOfMonth)
                        .append("-").append(month + 1).append("-")
                        .append(year).toString()
                    uYear = year
                    uMonth = month
                    uDay = dayOfMonth
                    etScheduleDate.text = Editable.Factory.getInstance().newEditable(etDate)
                },
                year,
                month,
                day
            )
            // Overrides the picker's today-based start date with the last date picked; before any
            // pick, uYear, uMonth and uDay are all 0.
            datePickerDialog.updateDate(uYear, uMonth, uDay)
            datePickerDialog.show()
        }

        btnCancel.setOnClickListener { closeScheduleListPopup() }

        btnSave.setOnClickListener {
            if (TextUtils.isEmpty(etScheduleDate.text)) {
                Toast.makeText(applicationContext, "Please choose date", Toast.LENGTH_SHORT).show()
            } else {
                if (TextUtils.isEmpty(etScheduleAmount.text)) {
                    Toast.makeText(applicationContext, "Please add amount", Toast.LENGTH_SHORT).show()
                } else {
                    addScheduleItem()
                }
            }
        }
    }

    private fun openScheduleListPopup() {
        // A new entry always starts as an add, and the fields are cleared so values from an
        // earlier edit do not carry over.
        updateSchedule = false
        etScheduleDate.text.clear()
        etScheduleAmount.text.clear()
        etScheduleRemarks.text.clear()
        isNotify = false

        scheduleDialog.show()
    }

    private fun closeScheduleListPopup() {
        scheduleDialog.dismiss()
    }

    private fun addScheduleItem() {
        val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())

        if (updateSchedule) {
            val scheduleItem = ScheduleItemList(
                itemId = itemPosi,
                isScheduleNotified = isNotify,
                scheduleDate = Utils().convertDate(etScheduleDate.text.toString() + " " + sdf.format(Date())),
                scheduleAmount = etScheduleAmount.text.toString().toDouble(),
                scheduleRemarks = etScheduleRemarks.text.toString()
            )
            // On update the item keeps itemPosi as its id, not the id it had, and replaces the
            // entry at schedulePosi in place.
            scheduleItemArrayList[schedulePosi] = scheduleItem
        } else {
            val scheduleItem = ScheduleItemList(
                itemId = scheduleItemArrayList.size + 1,
                scheduleAmount = etScheduleAmount.text.toString().toDouble(),
                scheduleDate = Utils().convertDate(etScheduleDate.text.toString() + " " + sdf.format(Date())),
                scheduleRemarks = etScheduleRemarks.text.toString(),
                isScheduleNotified = isNotify
            )
            scheduleItemArrayList.add(scheduleItem)
        }
        closeScheduleListPopup()

        if (scheduleItemArrayList.size > 0) {
            // The notify checkbox is shown only while at least one schedule item exists.
            findViewById<CheckBox>(R.id.cbNotify).visibility = View.VISIBLE
            scheduleItemAdapter!!.notifyDataSetChanged()
            findViewById<RecyclerView>(R.id.recyclerViewSchedules).visibility = View.VISIBLE
            findViewById<View>(R.id.viewSchedulesTotal).visibility = View.VISIBLE
            findViewById<View>(R.id.tvSchedulesAmountTotal).visibility = View.VISIBLE
            // The total is rebuilt from the whole list on every save rather than adjusted, so
            // edits and replacements cannot drift it. For example, amounts 100.0 and 250.5 give
            // 350.5.
            scheduleItemTotal = 0.0
            for (i in 0 until scheduleItemArrayList.size) {
                // This throws if any item has a null scheduleAmount.
                scheduleItemTotal += scheduleItemArrayList.get(i).scheduleAmount!!
            }
            findViewById<TextView>(R.id.tvSchedulesAmountTotal).text = "Total Scheduled          $scheduleItemTotal"

            // isScheduled follows whether the list is non-empty.
            isScheduled = true
        } else {
            findViewById<CheckBox>(R.id.cbNotify).visibility = View.GONE
            isScheduled = false
        }
    }

    fun removeScheduleItem(position: Int) {
        scheduleItemArrayList.removeAt(position)
        scheduleItemAdapter!!.notifyItemRemoved(position)
        // Rebinds the rows after the removed one so their positions, used for edit and remove
        // callbacks, match the list again.
        scheduleItemAdapter!!.notifyItemRangeChanged(position, scheduleItemArrayList.size)

        if (scheduleItemArrayList.size > 0) {
            findViewById<CheckBox>(R.id.cbNotify).visibility = View.VISIBLE
            scheduleItemTotal = 0.0
            for (i in 0 until scheduleItemArrayList.size) {
                scheduleItemTotal += scheduleItemArrayList.get(i).scheduleAmount!!
            }
            findViewById<TextView>(R.id.tvSchedulesAmountTotal).text = "Total Scheduled          $scheduleItemTotal"

            isScheduled = true
        } else {
            findViewById<CheckBox>(R.id.cbNotify).visibility = View.GONE
            findViewById<TextView>(R.id.tvSchedulesAmountTotal).text = "0"
            findViewById<RecyclerView>(R.id.recyclerViewSchedules).visibility = View.GONE
            findViewById<View>(R.id.viewSchedulesTotal).visibility = View.GONE
            findViewById<View>(R.id.tvSchedulesAmountTotal).visibility = View.GONE
            scheduleItemTotal = 0.0
            // This branch runs only when the list is empty, so the loop adds nothing and the total
            // label always ends as "Total Scheduled" with 0.0. That overwrites the "0" set just
            // above.
            for (i in 0 until scheduleItemArrayList.size) {
                scheduleItemTotal += scheduleItemArrayList.get(i).scheduleAmount!!
            }
            findViewById<TextView>(R.id.tvSchedulesAmountTotal).text = "Total Scheduled          $scheduleItemTotal"

            isScheduled = false
        }
    }

    fun editScheduleItem(position: Int) {
        // Marks the next save as an update of schedulePosi. openScheduleListPopup clears this flag
        // again.
        updateSchedule = true
        schedulePosi = position

        // Reads the stored item by the adapter position. The dialog must already be built by
        // scheduleListDialog, or the lateinit fields throw.
        val date = scheduleItemArrayList.get(position).scheduleDate.toString()
        val amount = scheduleItemArrayList.get(position).scheduleAmount.toString()
        val remarks = scheduleItemArrayList.get(position).scheduleRemarks.toString()

        // The stored date is in the format made by convertDate, so it is turned back to the
        // display form before it fills the field.
        etScheduleDate.text = Editable.Factory.getInstance().newEditable(Utils().getExpenseDate(date))
        etScheduleAmount.text = Editable.Factory.getInstance().newEditable(amount)
        etScheduleRemarks.text = Editable.Factory.getInstance().newEditable(remarks)

        scheduleDialog.show()
        etScheduleDate.requestFocus()
    }
}
