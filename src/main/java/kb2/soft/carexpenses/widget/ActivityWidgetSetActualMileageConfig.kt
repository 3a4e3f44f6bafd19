/*
 * Configuration screen shown when a set-actual-mileage widget is placed. It reads the widget id
 * from the launch intent. The user picks a main and a top icon through two DialogIconSelect
 * dialogs, a vehicle from a spinner, and a waypoint check box. The icon picks live in
 * AddData.widgetSetActualMileage: selectItemWithModulator stores them and updateAvatarView redraws
 * the previews. On Add, the values are written under id-suffixed keys in the widget_pref shared
 * preferences, WidgetSetActualMileage.updateWidget draws the widget from them, and the activity
 * ends with RESULT_OK. Any other exit leaves the RESULT_CANCELED set early in onCreate.
 */
package kb2.soft.carexpenses.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import kb2.soft.carexpenses.ApplicationAnalytics
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppConst
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.custom.CustomImageAdapter
import kb2.soft.carexpenses.custom.CustomSpinnerAdapter
import kb2.soft.carexpenses.dialog.DialogIconSelect
import kb2.soft.carexpenses.interfaces.SelectionListener
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.tool.UtilCommon

class ActivityWidgetSetActualMileageConfig : AppCompatActivity(), SelectionListener {

    private lateinit var tracker: Tracker
    private var widgetID = AppWidgetManager.INVALID_APPWIDGET_ID
    private var mainIconCount = 0
    private var topIconCount = 0
    private lateinit var resultValue: Intent
    private lateinit var dlgIconSelectMain: DialogIconSelect
    private lateinit var dlgIconSelectTop: DialogIconSelect
    private lateinit var ivWidgetMainIcon: ImageView
    private lateinit var ivWidgetTopIcon: ImageView
    private lateinit var chbSaveAsWaypoint: CheckBox
    /**
     * Spinner position, not a vehicle id; it is turned into an id on Add by indexing the vehicle
     * list, and stays 0 when no vehicle exists.
     */
    var vehicleSelected = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        tracker = (application as ApplicationAnalytics).defaultTracker
        AppSett.readFirstRunPreference(this)
        // The theme is applied before super.onCreate and setContentView so that the layout
        // inflates with it.
        setTheme(AppConst.theme_id[AppSett.theme])
        AppConst.initColors(applicationContext)
        UtilCommon.setLocale(this)
        AddData.init(this)
        AddData.needOpenDB(this)
        AddData.doAction(this, 0, 15)
        super.onCreate(savedInstanceState)

        //get Widget ID
        val intent = intent
        val extras = intent.extras
        if (extras != null) {
            widgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        }
        if (widgetID == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
        }

        //init setting result
        resultValue = Intent()
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID)
        // Setting RESULT_CANCELED first means that leaving by back or the home arrow reports a
        // cancel to the widget host, which then drops the new widget; only the Add button replaces
        // it with RESULT_OK.
        setResult(RESULT_CANCELED, resultValue)

        setContentView(R.layout.activity_widget_set_actual_mileage_config)

        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar?
        if (toolbar != null) {
            setSupportActionBar(toolbar)
            if (supportActionBar != null) {
                supportActionBar!!.title = resources.getText(R.string.wd_add_widget)
                supportActionBar!!.setHomeButtonEnabled(true)
                supportActionBar!!.setDisplayHomeAsUpEnabled(true)
                supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_toolbar_revers)
            }
        }

        // Init dialog for select avatar or top image for widget
        dlgIconSelectMain = DialogIconSelect.newInstance(this, CustomImageAdapter(this, resources.getIdentifier("background_01", "drawable", packageName), 28), 10)
        // The last argument is the modulator handed back to selectItemWithModulator: 10 marks the
        // main icon dialog and 11 the top one.
        dlgIconSelectTop = DialogIconSelect.newInstance(this, CustomImageAdapter(this, resources.getIdentifier("over_01", "drawable", packageName), 43), 11)

        //init Save as waypoint check box
        chbSaveAsWaypoint = findViewById<CheckBox>(R.id.chbSaveAsWaypoint)

        //init avatar and top images
        val mainAvatarImgId = baseContext.resources.getIdentifier("background_01", "drawable", baseContext.packageName)
        ivWidgetMainIcon = findViewById<View>(R.id.ivWidgetMainIcon) as ImageView
        // mainIconCount is 0 here, so this first shows background_01; onResume runs
        // updateAvatarView right after and replaces it with the stored selection.
        ivWidgetMainIcon.setImageResource(mainAvatarImgId + mainIconCount)
        ivWidgetMainIcon.setOnClickListener { dlgIconSelectMain.show(supportFragmentManager, "dlg_icon_select_main") }
        val topAvatarImgId = baseContext.resources.getIdentifier("over_01", "drawable", baseContext.packageName)
        ivWidgetTopIcon = findViewById<View>(R.id.ivWidgetTopIcon) as ImageView
        ivWidgetTopIcon.setImageResource(topAvatarImgId + topIconCount)
        ivWidgetTopIcon.setOnClickListener { dlgIconSelectTop.show(supportFragmentManager, "dlg_icon_select_top") }

        //fill spinner
        val spVehicleList = findViewById<Spinner>(R.id.spWidgetVehicle)
        // With no vehicles the spinner gets no adapter and vehicleSelected stays 0; on Add,
        // getOrNull(0) then yields null and no vehicle key is written.
        if (FactoryVehicle.getVehicles(this).isNotEmpty()) {
            val vehicleList = FactoryVehicle.getNames(this)
            val adapter = CustomSpinnerAdapter(this, vehicleList, baseContext.resources.getText(R.string.sett_import_receiver_file).toString())
            spVehicleList.adapter = adapter

            // установка слушателя выбора в списке
            spVehicleList.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    vehicleSelected = position
                }

                override fun onNothingSelected(arg0: AdapterView<*>?) {}
            }

            spVehicleList.setSelection(0)
        }

        //Init btnAdd
        if (findViewById<View>(R.id.btnWidgetAdd) != null) {
            //перехватчик нажатия кнопки добавления
            findViewById<View>(R.id.btnWidgetAdd).setOnClickListener {

                // записываем данные виджета в преференсы
                val sPref = getSharedPreferences(WidgetField.WIDGET_PREF, MODE_PRIVATE)
                val ed = sPref.edit()

                // Each key is a WidgetField prefix plus the widget id, e.g. widget id 42 gives
                // widget_main_icon_42, so several widgets keep separate settings.
                ed.putInt(WidgetField.WIDGET_ID + widgetID, widgetID)
                // Type 1 matches the WIDGET_TYPE extra that WidgetSetActualMileage.updateWidget
                // puts on the tap intent.
                ed.putInt(WidgetField.WIDGET_TYPE + widgetID, 1)
                ed.putInt(WidgetField.WIDGET_MAIN_ICON + widgetID, AddData.widgetSetActualMileage.AVATAR_MAIN)
                ed.putInt(WidgetField.WIDGET_TOP_ICON + widgetID, AddData.widgetSetActualMileage.AVATAR_TOP)
                // The spinner position is mapped back to a vehicle id by reloading the list; if
                // the position is out of range, nothing is stored for the vehicle.
                FactoryVehicle.getVehicles(baseContext).getOrNull(vehicleSelected)?.let { ed.putInt(WidgetField.WIDGET_VEHICLE + widgetID, it.id) }
                ed.putBoolean(WidgetField.WIDGET_SAVE_AS_WAYPOINT + widgetID, chbSaveAsWaypoint.isChecked)

                // apply updates the in-memory preferences at once, so updateWidget below already
                // reads the new values even though the disk write is asynchronous.
                ed.apply()

                //update widget view
                WidgetSetActualMileage.updateWidget(application, AppWidgetManager.getInstance(applicationContext), widgetID)

                // положительный ответ
                setResult(RESULT_OK, resultValue)
                finish()

            }
        }

    }

    /**
     * Shows the current picks by adding each offset to the id of the first drawable of its set,
     * e.g. AVATAR_MAIN 3 shows the id three after background_01; this relies on each set's
     * drawables having consecutive resource ids.
     */
    private fun updateAvatarView() {
        // init bg image
        val mainAvatarImgId = resources.getIdentifier("background_01", "drawable", packageName)
        ivWidgetMainIcon.setImageResource(mainAvatarImgId + AddData.widgetSetActualMileage.AVATAR_MAIN)
        // init top image
        val topAvatarImgId = resources.getIdentifier("over_01", "drawable", packageName)
        ivWidgetTopIcon.setImageResource(topAvatarImgId + AddData.widgetSetActualMileage.AVATAR_TOP)
    }

    override fun onResume() {
        super.onResume()
        tracker.setScreenName("ActivityWidgetSetActualMileageConfig")
        tracker.send(HitBuilders.ScreenViewBuilder().build())
        // Redrawn on every resume so the previews follow the shared selection, which also covers
        // the first display after onCreate.
        updateAvatarView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Для кнопки Вернуться на предыдущий экран
        val id = item.itemId
        if (id == android.R.id.home) {
            // Leaving here keeps the RESULT_CANCELED set in onCreate.
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Called without a modulator, so nothing is stored and only the previews are redrawn.
     */
    override fun selectItem(position: Int) {
        updateAvatarView()
    }

    override fun selectItemWithModulator(position: Int, modulator: Int) {
        // Modulators 10 and 11 match those given to the two dialogs in onCreate; any other value
        // changes nothing but still redraws.
        when (modulator) {
            10 -> AddData.widgetSetActualMileage.AVATAR_MAIN = position // main icon
            11 -> AddData.widgetSetActualMileage.AVATAR_TOP = position // top icon
        }
        updateAvatarView()
    }
}
