/*
 * Lets the user choose an address on a map by searching places within a city and returns the
 * choice to the caller. Text typed in the search box sends a keyword and the current city to
 * SearchPoiApi. The results fill a tip list, and tapping a tip stores it in choiceResultLiveData.
 * The observer of that field moves the camera and places a single marker. Submit packs the stored
 * result into a result Intent, which the caller reads back through the companion getters.
 */
package com.lorlelor.findlocation.activity

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lorlelor.findlocation.R
import com.lorlelor.findlocation.fragment.LocationFragment
import com.lorlelor.findlocation.service.LocationUpdateService
import com.lorlelor.findlocation.wzpoi.SearchPoiApi
import com.wz.location.map.extend.kAnimateCamera
import com.wz.location.map.model.LatLng
import com.wz.location.map.model.Marker
import com.wz.location.map.model.MarkerOptions
import com.renlalio.baselibrary.adapter.BaseViewHolder
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.wzpoi.SearchPoiResult

import kotlinx.android.synthetic.main.activity_choice_address.*
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * @des 选择地址
 */
class ChoiceAddressActivity : AppCompatActivity(R.layout.activity_choice_address) {
    /**
     * The keys are shared by the result Intent built on submit and the getters below, so they must
     * stay in step.
     */
    companion object {
        private const val ADDRESS_KEY = "address_k"
        private const val LONGITUDE_KEY = "longitude_k"
        private const val LATITUDE_KEY = "latitude_k"

        /**
         * Each getter returns null when the Intent is null or lacks the extra. Longitude and
         * latitude come back as the raw strings split from geoPoint, not as numbers.
         */
        fun getAddress(intent : Intent?) : String? = intent?.getStringExtra(ADDRESS_KEY)
        fun getLongitude(intent : Intent?) : String? = intent?.getStringExtra(LONGITUDE_KEY)
        fun getLatitude(intent : Intent?) : String? = intent?.getStringExtra(LATITUDE_KEY)
    }

    /**
     * This is two-way bound to cityNameEt. Each side writes to the other only when the values
     * differ, which stops an endless echo between them.
     */
    val cityName = MutableLiveData<String>()
    val tipListLiveData = MutableLiveData<List<SearchPoiResult>>()
    /**
     * This is the single selected place. Submit reads it, and the map marker follows it.
     */
    private val choiceResultLiveData = MutableLiveData<SearchPoiResult>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        wzMap.onCreate(savedInstanceState)
        // The camera is moved only after the map is ready. The first location update fills in the
        // city only while cityName is still null or empty, so a city the user has typed or chosen
        // is never overwritten.
        wzMap.setMapReadyListener {
            gotoMyLocation()
            LocationUpdateService.observe(this) {
                if (cityName.value.isNullOrEmpty()) {
                    cityName.value = it.city
                    wzMap.kAnimateCamera(it.longitude, it.latitude)
                }
            }
        }
        initListener()

        inputTipRecyclerView.layoutManager = LinearLayoutManager(this)
        val tipTextAdapter = TipTextAdapter()
        inputTipRecyclerView.adapter = tipTextAdapter
        tipTextAdapter.itemClickAction = {
            inputTipRecyclerView.visibility = View.GONE
            hideKeyboard()
            choiceResultLiveData.value = it
        }
        // A null or empty result list hides the tips instead of showing an empty list.
        tipListLiveData.observe(this) {
            if (it.isNullOrEmpty()) {
                inputTipRecyclerView.visibility = View.GONE
            } else {
                inputTipRecyclerView.visibility = View.VISIBLE
                tipTextAdapter.setData(it)
            }
        }
        cityNameEt.addTextChangedListener(object  : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Clearing the city field leaves cityName at its last non-empty value.
                if (s != null && s.isNotEmpty() && cityName.value != s.toString()) {
                    cityName.value = s.toString()
                }
            }
        })
        cityName.observe(this) {
            if (it != cityNameEt.text.toString())
                cityNameEt.setText(it)
        }
    }

    private fun initListener() {
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (s.isNullOrEmpty()) {
                    inputTipRecyclerView.visibility = View.GONE
                } else {
                    search(s.toString())
                }
            }
        })
        // Returning true consumes Enter so the key does not reach the field. Other keys pass
        // through.
        searchEditText.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == MotionEvent.ACTION_UP) {
                hideKeyboard()
                searchEditText?.text?.toString()?.let { search(it) }
                true
            } else {
                false
            }
        }
        myLocation.setOnClickListener {
            gotoMyLocation()
        }
        // The list holds at most one marker, because each new choice removes the previous markers
        // before adding its own.
        val markers = mutableListOf<Marker>()
        choiceResultLiveData.observe(this) {
            // The city name comes from the second entry of address.content. With fewer than two
            // entries the choice is ignored, and the camera and marker stay put.
            val name = it?.address?.content?.getOrNull(1)?.name ?: return@observe
            cityName.value = name
            // geoPoint is read as "lng,lat". For example, "116.4,39.9" gives lng 116.4 and lat
            // 39.9. LatLng takes them in the reverse order, latitude first.
            val (lng, lat) = (it.geoPoint ?: return@observe)
                .split(",")
                .map { sit -> sit.toDouble() }
            wzMap.kAnimateCamera(lng, lat)
            markers.forEach {
                t -> t.remove()
            }
            markers.clear()
            markers.add(
                wzMap.addMarker(
                    MarkerOptions().title("已选择")
                        .position(LatLng(lat, lng))
                        .icon(BitmapFactory.decodeResource(resources, R.mipmap.ic_location_1)))
            )
        }
        submit.setOnClickListener {
            // Pressing submit before any tip has been picked shows a toast and keeps the screen
            // open.
            choiceResultLiveData.value.let { res ->
                if (res == null) {
                    toast("请先选择地址")
                    return@setOnClickListener
                }
                val name = res.name
                val address = res.address?.name
                // When geoPoint is missing, submit quietly does nothing. The coordinates are
                // passed on as the split strings without any conversion.
                val (lng, lat) = (res.geoPoint ?: return@setOnClickListener).split(",")
                val intent = Intent()
                // The address extra has the form "name(address name)", for example "Station(Main
                // St)".
                intent.putExtra(ADDRESS_KEY, "$name($address)")
                intent.putExtra(LONGITUDE_KEY, lng)
                intent.putExtra(LATITUDE_KEY, lat)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }

    }

    private fun hideKeyboard() {
        val inputMethodManager =
            getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(
            currentFocus?.windowToken,
            InputMethodManager.HIDE_NOT_ALWAYS
        )
    }

    // The search in flight; a newer keyword cancels it, so a late answer can't replace newer tips.
    private var searchJob: Job? = null

    private fun search(keyWord: String) {
        // The previous job is cancelled before a new one starts, so each keystroke keeps only one
        // request alive.
        searchJob?.cancel()
        searchJob = lifecycleScope.launch {
            // A null city stops the search with a toast, and the tip list is left unchanged.
            val searchResult = SearchPoiApi.search(keyWord, cityName.value ?: let {
                toast("请先输入城市名")
                return@launch
            })
            // On failure the toast shows the exception message, or the first 50 characters of the
            // stack trace when there is no message. The full trace goes to the log.
            searchResult.exceptionOrNull()?.let {
                toast(it.message ?: it.stackTraceToString().take(50))
                eLog(it.stackTraceToString())
            }
            // A successful null result becomes an empty list, and the observer then hides the
            // tips.
            if (searchResult.isSuccess) {
                tipListLiveData.value = searchResult.getOrNull() ?: emptyList()
            }
        }
    }

    /**
     * Does nothing until a last location exists.
     */
    private fun gotoMyLocation() {
        val lng = LocationFragment.getLastLocation()?.longitude ?: return
        val lat = LocationFragment.getLastLocation()?.latitude ?: return
        wzMap.kAnimateCamera(lng, lat)
    }

    /**
     * The map view gets each lifecycle event after the activity's own super call, so it starts,
     * pauses and is destroyed together with the screen.
     */
    override fun onStart() {
        super.onStart()
        wzMap.onStart()
    }

    override fun onResume() {
        super.onResume()
        wzMap?.onResume()
    }

    override fun onPause() {
        super.onPause()
        wzMap?.onPause()
    }

    override fun onStop() {
        super.onStop()
        wzMap.onStop()
    }


    override fun onLowMemory() {
        super.onLowMemory()
        wzMap.onLowMemory()
    }

    override fun onDestroy() {
        super.onDestroy()
        wzMap?.onDestroy()
    }

    /**
     * Shows each result's name as one row and reports taps through itemClickAction. A null action
     * makes a tap do nothing.
     */
    class TipTextAdapter : RecyclerView.Adapter<BaseViewHolder>() {
        private val listData = mutableListOf<SearchPoiResult>()
        var itemClickAction : ((SearchPoiResult)->Unit)? = null

        /**
         * Replaces the whole list and redraws every row, without computing a diff.
         */
        fun setData(list: List<SearchPoiResult>) {
            listData.clear()
            listData.addAll(list)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_tip_inputtext, parent, false)
            return BaseViewHolder(view)
        }

        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
            val info = listData[position]
            holder.setText(R.id.tipInputText, info.name.toString())
            // The listener captures the item bound at this moment, so a recycled row reports its
            // current item.
            holder.itemView.setOnClickListener {
                itemClickAction?.invoke(info)
            }
        }

        override fun getItemCount(): Int {
            return listData.size
        }
    }
}
