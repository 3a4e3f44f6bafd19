/*
 * Recomputes the app's cached statistics for the current vehicle on a background thread:
 * reminders, fuel per tank, expenses, events, charts, notifications and an auto-backup export,
 * each switched by a boolean extra of the start intent. Results go into shared AddData fields.
 * After each part its needRecalc flag is cleared and a broadcast is sent so listeners can reload.
 * The order in run matters: single-tank fuel results are built before the combined bi-fuel
 * analysis that reads them, and the record count saved at the end comes from the combined fuel
 * slot.
 */
package kb2.soft.carexpenses.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteException
import android.os.IBinder
import android.util.Log
import java.util.Calendar
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.common.CalcEvent
import kb2.soft.carexpenses.common.exp.CalcExp
import kb2.soft.carexpenses.common.fuel.CalcFuel
import kb2.soft.carexpenses.common.fuel.TankNumber
import kb2.soft.carexpenses.obj.Export
import kb2.soft.carexpenses.obj.refill.FactoryRefill
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.tool.UtilCalendar

class ServiceCalc: Service() {

    /**
     * Every flag defaults to true, so an extra left out of the intent means that part runs.
     */
    private var calcShowNotify = true
    private var calcFuel = true
    private var calcExp = true
    private var calcEvent = true
    private var calcNotify = true
    private var doExport = true

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if(intent!=null) {
            calcShowNotify=intent.getBooleanExtra("calc_show_notify", true)
            calcFuel=intent.getBooleanExtra("calc_fuel", true)
            calcExp = intent.getBooleanExtra("calc_exp", true)
            calcEvent = intent.getBooleanExtra("calc_event", true)
            calcNotify = intent.getBooleanExtra("calc_notify", true)
            doExport = intent.getBooleanExtra("do_export", true)
            // With a null intent, or while AddData.reCalcinited is false, no thread starts; with a
            // null intent the flags also keep their last values.
            if (AddData.reCalcinited) {
                calcTask()
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    private fun calcTask() {
        // The flags are copied into the thread when it is built, so a later start with other
        // extras does not change a running thread; each accepted start launches its own thread.
        CalculationTaskThread(this, calcShowNotify, calcFuel, calcExp, calcEvent, calcNotify, doExport).start()
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    private inner class CalculationTaskThread(var context: Context, var calc_show_notify: Boolean, var calc_fuel: Boolean, var calc_exp: Boolean, var calc_event: Boolean, var calc_notify: Boolean, var do_export: Boolean): Thread() {

        override fun run() {
            // calcNotify must be created before preparePopup; when calc_notify is also set it is
            // created a second time in the notify step further down.
            if (calc_show_notify || calc_notify) {
                AddData.calcNotify.create(context)
            }
            if (calc_show_notify) {
                AddData.calcNotify.preparePopup()
                AddData.needRecalcShowNotify = false
                // The popup broadcast goes out only when popup reminders are enabled and at least
                // one popup was prepared.
                if (AppSett.reminderPopup.enabled && AddData.calcNotify.notifiesPopup.size > 0) {
                    sendBroadcast(Intent("kb2.soft.carexpenses.service_back_broadcast_notify_show"))
                }
            }
            if (calc_fuel || calc_exp) {
                sendBroadcast(Intent("kb2.soft.carexpenses.service_back_broadcast_calc_starting"))
            }
            if (calc_fuel) {
                Log.i("Service", "Fuel recalc")
                // Three fresh results, one slot per TankNumber value, replace those of any earlier
                // pass; for a single-fuel vehicle the SECOND slot stays an empty CalcFuel.
                AddData.calcFuel = arrayOf(CalcFuel(context), CalcFuel(context), CalcFuel(context))
                val isBi = FactoryVehicle.getCurrentVeh(context).isBiFuel
                calcFuelForTank(TankNumber.FIRST)
                if (isBi) {
                    calcFuelForTank(TankNumber.SECOND)
                }
                calcFuelForTank(TankNumber.BOTH)
                Log.i("Service", "Fuel recalc tanks calced")
                if (isBi) {
                    // For a bi-fuel vehicle the BOTH slot is rebuilt from these refills with
                    // TankNumber.FIRST as its tank. createBiAnalyse then reads the FIRST and
                    // SECOND results computed above, which is why the single tanks are calculated
                    // first. Unlike calcFuelForTank, this path calls calculate(false, true) and
                    // does not call refillDatabase.
                    var refillsForCalcBi = FactoryRefill.getRefillForCalculation(context, FactoryVehicle.getCurrentVeh(context).id, TankNumber.BOTH, false)
                    if(!refillsForCalcBi.isEmpty()) {
                        // The rebuild counts the records again on the same statistics, so the
                        // counts of the pass above are cleared first.
                        AddData.calcFuel[TankNumber.BOTH.value].stat.countTotal = 0
                        AddData.calcFuel[TankNumber.BOTH.value].stat.countPath = 0
                        AddData.calcFuel[TankNumber.BOTH.value].create(refillsForCalcBi, TankNumber.FIRST)
                        AddData.calcFuel[TankNumber.BOTH.value].calculate(false, true)
                        AddData.calcFuel[TankNumber.BOTH.value].createBiAnalyse(AddData.calcFuel[TankNumber.FIRST.value], AddData.calcFuel[TankNumber.SECOND.value])
                    }
                    Log.i("Service", "Fuel recalc clone start")
                    // The second query passes true as its last argument, and any refills it
                    // returns go to AddData.cloneFuel.
                    refillsForCalcBi = FactoryRefill.getRefillForCalculation(context, FactoryVehicle.getCurrentVeh(context).id, TankNumber.BOTH, true)
                    if(!refillsForCalcBi.isEmpty()) {
                        AddData.cloneFuel(refillsForCalcBi)
                    }
                    Log.i("Service", "Fuel recalc clone finish")
                }
                AddData.needRecalcFuel = false
                sendBroadcast(Intent("kb2.soft.carexpenses.service_back_broadcast_fuel"))
            }
            if (calc_exp) {
                Log.i("Service", "Exp recalc")
                AddData.calcExp = CalcExp()
                Log.i("Service", "Exp recalc newed")
                AddData.calcExp.create(context)
                Log.i("Service", "Exp recalc created")
                AddData.needRecalcExp = false
                sendBroadcast(Intent("kb2.soft.carexpenses.service_back_broadcast_exp"))
            }

            if (calc_event) {
                Log.i("Service", "Event recalc")
                AddData.calcEvent = CalcEvent()
                Log.i("Service", "Event recalc creation")
                AddData.calcEvent.create(context)
                Log.i("Service", "Event recalc calculation")
                AddData.calcEvent.calc(context)
                Log.i("Service", "Event recalc counting")
                AddData.calcEvent.calcCounts()
                Log.i("Service", "Event recalc sorting")
                AddData.calcEvent.sort()
                Log.i("Service", "Event recalc refilling")
                AddData.calcEvent.reFill(context)
                AddData.needRecalcEvent = false
                val `in` = Intent("kb2.soft.carexpenses.service_back_broadcast_event")
                sendBroadcast(`in`)
            }
            if (calc_exp) {
                // Expense and fuel charts load after the event pass, each with its own flag and
                // broadcast, and only when the matching calculation ran in this thread.
                AddData.chartData.loadExpenseDataFromDB(context)
                Log.i("Service", "Exp recalc charted")
                AddData.needRecalcExpCharts = false
                sendBroadcast(Intent("kb2.soft.carexpenses.service_back_broadcast_exp_charts"))
            }
            if (calc_fuel) {
                Log.i("Service", "Fuel recalc chart start")
                AddData.chartData.loadRefillsDataFromDB(context)
                Log.i("Service", "Fuel recalc clone finish")
                AddData.needRecalcFuelCharts = false
                sendBroadcast(Intent("kb2.soft.carexpenses.service_back_broadcast_fuel_charts"))
            }
            if (calc_notify) {
                Log.i("Service", "Notify recalc")
                AddData.calcNotify.create(context)
                AddData.calcNotify.calc()
                AddData.needRecalcNotify = false
                sendBroadcast(Intent("kb2.soft.carexpenses.service_back_broadcast_notify"))
            }
            if (do_export) {
                // When exportAll is true, loadVehicleAttributes gets false as its first argument.
                // The backup date is stored only when saveCSV returns non-null and exportAll is
                // true.
                val exportAll = AppSett.needWriteUniqAutobackup()
                Log.i("Service", "Autobackup Exporting")
                val export = Export()
                export.loadVehicleAttributes(!exportAll, true, 0, true)
                try {
                    val exportName = context.resources.getText(R.string.app_name) as String
                    if (export.saveCSV(context, exportName, false) != null && exportAll) {
                        AppSett.settBackupDateLast = UtilCalendar.getDate(Calendar.getInstance())
                        AppSett.writePreference(context)
                    }
                } catch (e: SQLiteException) {
                }
                AddData.needRecalcExport = false
            }
            // Reads the BOTH slot even when calc_fuel is false, so the count comes from whichever
            // fuel pass last filled AddData.calcFuel.
            AppSett.statUserRecordsCount = AddData.calcFuel[TankNumber.BOTH.value].refills.size
            AppSett.writePreferenceFlags(context)
            if (AddData.needCloseDb) {
                AddData.needCloseDB(context)
            }
            // Cleared only after the preferences are written and the database is possibly closed,
            // so anything that waits on this flag sees every step finished.
            AddData.needWaitRecalcService = false
            Log.i("Service", "All")
            stopSelf()
        }

        /**
         * bothTankNum defaults to tankNum. The slot is always replaced first, so a tank with no
         * refills is left with an empty CalcFuel and skips create, calculate and refillDatabase.
         */
        private fun calcFuelForTank(tankNum: TankNumber, bothTankNum: TankNumber = tankNum) {
            Log.i("Service", "Fuel recalc tank[" + tankNum + "]")
            AddData.calcFuel[tankNum.value] = CalcFuel(context)
            val refillsForCalc = FactoryRefill.getRefillForCalculation(context, FactoryVehicle.getCurrentVeh(context).id, tankNum, false)
            if(!refillsForCalc.isEmpty()) {
                AddData.calcFuel[tankNum.value].create(refillsForCalc, bothTankNum)
                AddData.calcFuel[tankNum.value].calculate(true, true)
                AddData.calcFuel[tankNum.value].refillDatabase()
            }
        }

    }
}
