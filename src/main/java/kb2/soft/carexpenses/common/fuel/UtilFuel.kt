/*
 * Converts between distance, fuel quantity and consumption figures in whatever units the app's
 * settings select. The public calc functions read the three unit settings from AppSett on every
 * call. When the settings form one of the matching combinations, they compute directly with one of
 * two formula objects: quantity per 100 distance units, or distance per quantity unit. Any other
 * combination is routed through base units (quantity in L, distance in km, consumption in L/100km)
 * and then converted to the configured output unit. Zero or negative inputs return 0 instead of
 * being divided by.
 */
package kb2.soft.carexpenses.common.fuel

import kb2.soft.carexpenses.common.AppSett

/**
 * Stateless singleton. Results depend only on the arguments and the current AppSett unit settings,
 * so changing a setting between two calls can give different results for the same inputs.
 */
object UtilFuel {

    /**
     * Maps each volume unit to a group index: 0 for the liquid units L, G_USA and G_UK, 1 for KWH,
     * and 2 for KG and M3. The when is exhaustive with no else branch, so adding a UnitVolume
     * constant fails to compile until it is placed in a group.
     */
    fun defineConsumptionTypeArray(volumeUnit: UnitVolume): Int {
        return when (volumeUnit) {
            UnitVolume.L, UnitVolume.G_USA, UnitVolume.G_UK -> 0
            UnitVolume.KWH -> 1
            UnitVolume.KG, UnitVolume.M3 -> 2
        }
    }

    /**
     * Formulas for consumption expressed as quantity per 100 distance units, such as L/100km. All
     * three values must already be in matching units, because nothing here converts.
     */
    private object VolumePer100Mileage {
        /**
         * Example: 40 L over 500 km gives 40 * 100 / 500 = 8. A non-positive mileage returns 0
         * rather than dividing by zero.
         */
        fun getConsumption(mileage: Float, volume: Float): Float {
            return if (mileage > 0) volume * 100 / mileage else 0F
        }

        /**
         * Inverse of getConsumption: 40 L at 8 per 100 gives 40 * 100 / 8 = 500. A non-positive
         * consumption yields 0.
         */
        fun getMileage(consumption: Float, volume: Float): Float {
            return if (consumption > 0) volume * 100 / consumption else 0F
        }

        /**
         * There is no guard here; a zero or negative input just produces a zero or negative
         * product, and the public callers reject those before reaching it. Example: 8 per 100 over
         * 500 gives 500 * 8 / 100 = 40.
         */
        fun getVolume(consumption: Float, mileage: Float): Float {
            return mileage * consumption / 100
        }
    }

    /**
     * Formulas for consumption expressed as distance per quantity unit, such as miles per gallon
     * or km per liter. As above, the inputs must already share matching units.
     */
    private object MileagePerVolume {
        /**
         * Example: 300 mi on 10 gal gives 300 / 10 = 30. A non-positive volume returns 0.
         */
        fun getConsumption(mileage: Float, volume: Float): Float {
            return if (volume > 0) mileage / volume else 0F
        }

        /**
         * A plain product with no guard: 30 per unit times 10 units gives 300.
         */
        fun getMileage(consumption: Float, volume: Float): Float {
            return consumption * volume
        }

        /**
         * Example: 300 at 30 per unit gives 10. A non-positive consumption returns 0 instead of
         * dividing by zero.
         */
        fun getVolume(consumption: Float, mileage: Float): Float {
            return if (consumption > 0) mileage / consumption else 0F
        }
    }

    //   Convert - Mileage
    private fun getMileageKm(inputValue: Float, inputValueType: UnitMileage): Float {
        // Normalizes a distance to km. KM passes through unchanged and MI is multiplied by 1.6090,
        // so 100 MI becomes 160.9. Zero and negative inputs collapse to 0 before the unit is
        // examined.
        if (inputValue <= 0F)
            return 0F
        else
            return when(inputValueType) {
                UnitMileage.KM  -> {
                    inputValue
                }
                UnitMileage.MI  -> {
                    inputValue * 1.6090F
                }
            }
    }

    /**
     * Inverse of getMileageKm, dividing by the same 1.6090 for MI, so a round trip returns the
     * input up to Float rounding. For example, 160.9 km becomes 100 MI.
     */
    private fun getMileageFromKm(inputValueKm: Float, outputValueType: UnitMileage): Float {
        if (inputValueKm <= 0F)
            return 0F
        else
            return when(outputValueType) {
                UnitMileage.KM  -> {
                    inputValueKm
                }
                UnitMileage.MI  -> {
                    inputValueKm / 1.6090F
                }
            }
    }


    //   Convert - Volume
    private fun getVolumeL(inputValue: Float, inputValueType: UnitVolume): Float {
        // Normalizes a quantity to the liter base so it can be combined with km in the L/100km
        // formulas. Gallon inputs are scaled up (10 G_USA becomes 37.85), KWH and KG are divided
        // by their factors, and M3 is multiplied by 0.7168 then divided by 0.415. A non-positive
        // input returns 0.
        if (inputValue <= 0F)
            return 0F
        else
            return when(inputValueType) {
                UnitVolume.L      -> {
                    inputValue
                }
                UnitVolume.G_USA, UnitVolume.G_UK -> {
                    // The two gallon units share a branch and are split by a second test on the
                    // same parameter. G_UK uses the larger factor, so 10 G_UK becomes 45.46.
                    if (inputValueType == UnitVolume.G_USA) inputValue * 3.785F else inputValue * 4.546F
                }
                UnitVolume.KWH      -> {
                    inputValue / 8.980F
                }
                UnitVolume.KG      -> {
                    inputValue / 0.415F
                }
                UnitVolume.M3      -> {
                    inputValue * 0.7168F / 0.415F
                }
            }
    }

    /**
     * Inverse of getVolumeL: each factor used there is applied the other way. For example, 37.85 L
     * becomes 10 G_USA and 10 L becomes 4.15 KG. For M3, dividing by 0.7168 and multiplying by
     * 0.415 undoes the pair of steps in getVolumeL.
     */
    private fun getVolumeFromL(inputValueL: Float, outputValueType: UnitVolume): Float {
        if (inputValueL <= 0F)
            return 0F
        else
            return when(outputValueType) {
                UnitVolume.L      -> {
                    inputValueL
                }
                UnitVolume.G_USA -> {
                    inputValueL / 3.785F
                }
                UnitVolume.G_UK -> {
                    inputValueL / 4.546F
                }
                UnitVolume.KWH      -> {
                    inputValueL * 8.980F
                }
                UnitVolume.KG      -> {
                    inputValueL * 0.415F
                }
                UnitVolume.M3      -> {
                    inputValueL / 0.7168F * 0.415F
                }
            }
    }


    //   Convert - Consumption
    private fun getConsumptionL100KM(inputValue: Float, inputValueType: UnitConsumption): Float {
        // Converts any consumption unit to L/100km. Distance-per-quantity units are reciprocals,
        // computed as a constant divided by the input: 25 KML gives 100 / 25 = 4, and 23.5 MPG_USA
        // gives 235 / 23.5 = 10. Quantity-per-distance units scale linearly, dividing by the
        // volume factor and, for per-100-mile units, also by 1.6090. The <= 0 guard at the top
        // keeps the reciprocal branches from dividing by zero.
        if (inputValue <= 0F)
            return 0F
        else
            return when(inputValueType) {
                UnitConsumption.L100KM      -> {
                    inputValue
                }
                UnitConsumption.KML      -> {
                    100F / inputValue
                }
                UnitConsumption.MPG_USA, UnitConsumption.MPG_UK -> {
                    // Both mpg units share a branch and a second test picks the constant. With 282
                    // for MPG_UK, 28.2 MPG_UK gives 10 L/100km.
                    if (inputValueType == UnitConsumption.MPG_USA) 235F / inputValue else 282F / inputValue
                }
                UnitConsumption.ML      -> {
                    62.150406F / inputValue
                }
                UnitConsumption.KPG_USA, UnitConsumption.KPG_UK -> {
                    // Same split for the km-per-gallon pair: 37.8115 KPG_USA gives 378.115 /
                    // 37.8115 = 10.
                    if (inputValueType == UnitConsumption.KPG_USA) 378.115F / inputValue else  453.758F / inputValue
                }
                UnitConsumption.KWH100KM      -> {
                    inputValue / 8.980F
                }
                UnitConsumption.KWH100MI      -> {
                    // A per-100-mile figure covers more distance than a per-100-km one, so the
                    // extra division by 1.6090 lowers it. For example, 16.09 per 100 mi becomes 10
                    // before the 8.980 step.
                    inputValue / 8.980F / 1.6090F
                }
                UnitConsumption.KMKWH      -> {
                    11.130F / inputValue
                }
                UnitConsumption.MPKWH      -> {
                    6.9173403F / inputValue
                }
                UnitConsumption.MPGE      -> {
                    233.23705F / inputValue
                }
                UnitConsumption.KG100KM      -> {
                    inputValue / 0.415F
                }
                UnitConsumption.KG100MI      -> {
                    inputValue / 0.415F / 1.6090F
                }
                UnitConsumption.M3100KM      -> {
                    inputValue / 0.7168F
                }
                UnitConsumption.M3100MI      -> {
                    inputValue / 0.7168F / 1.6090F
                }
                UnitConsumption.KMKG      -> {
                    241F / inputValue
                }
                UnitConsumption.MPKG      -> {
                    149.78247F / inputValue
                }
                UnitConsumption.KMM3      -> {
                    139.5F / inputValue
                }
                UnitConsumption.MPM3      -> {
                    86.699814F / inputValue
                }
            }
    }

    /**
     * Converts L/100km into the requested consumption unit. Because the map x to c / x is its own
     * inverse, every reciprocal branch reuses the exact constant from getConsumptionL100KM: 10
     * L/100km gives 235 / 10 = 23.5 MPG_USA. Linear branches multiply instead. Each per-100-mile
     * multiplier equals its per-100-km factor times 1.6090; for KWH100MI, 8.980 * 1.6090 is about
     * 14.4488.
     */
    private fun getConsumptionFromL100KM(inputValueL100KM: Float, outputValueType: UnitConsumption): Float {
        if (inputValueL100KM <= 0F)
            return 0F
        else
            return when(outputValueType) {
                UnitConsumption.L100KM      -> {
                    inputValueL100KM
                }
                UnitConsumption.KML      -> {
                    100F / inputValueL100KM
                }
                UnitConsumption.MPG_USA, UnitConsumption.MPG_UK -> {
                    if (outputValueType == UnitConsumption.MPG_USA) 235F / inputValueL100KM else 282F / inputValueL100KM
                }
                UnitConsumption.ML      -> {
                    62.150406F / inputValueL100KM
                }
                UnitConsumption.KPG_USA, UnitConsumption.KPG_UK -> {
                    if (outputValueType == UnitConsumption.KPG_USA) 378.115F / inputValueL100KM else 453.758F / inputValueL100KM
                }
                UnitConsumption.KWH100KM      -> {
                    inputValueL100KM * 8.980F
                }
                UnitConsumption.KMKWH      -> {
                    11.130F / inputValueL100KM
                }
                UnitConsumption.MPKWH      -> {
                    6.9173403F / inputValueL100KM
                }
                UnitConsumption.MPGE      -> {
                    233.23705F / inputValueL100KM
                }
                UnitConsumption.KWH100MI      -> {
                    inputValueL100KM * 14.448819F
                }
                UnitConsumption.KG100KM      -> {
                    inputValueL100KM * 0.415F
                }
                UnitConsumption.KG100MI      -> {
                    // The multiplier 0.667735 is 0.415 * 1.6090, so this undoes both divisions
                    // applied to KG100MI in getConsumptionL100KM.
                    inputValueL100KM * 0.667735F
                }
                UnitConsumption.M3100KM      -> {
                    inputValueL100KM * 0.7168F
                }
                UnitConsumption.M3100MI      -> {
                    // The multiplier 1.1533312 is 0.7168 * 1.6090, mirroring the two divisions for
                    // M3100MI in getConsumptionL100KM.
                    inputValueL100KM * 1.1533312F
                }
                UnitConsumption.KMKG      -> {
                    241F / inputValueL100KM
                }
                UnitConsumption.MPKG      -> {
                    149.78247F / inputValueL100KM
                }
                UnitConsumption.KMM3      -> {
                    139.5F / inputValueL100KM
                }
                UnitConsumption.MPM3      -> {
                    86.699814F / inputValueL100KM
                }
            }
    }



    /**
     * Computes consumption from a quantity and a distance, both in the units currently set in
     * AppSett, and returns it in the configured consumption unit. A non-positive volume or mileage
     * gives 0 before any setting is read.
     */
    fun calcConsumption(volume: Float, mileage: Float): Float {
        if (volume <= 0 || mileage <= 0)
            return 0F

        else {
            // Each branch tests a distinct triple of consumption, volume and distance settings
            // whose units already fit together, so at most one matches and their order does not
            // matter. A match skips conversion entirely. Per-100 consumption units use
            // VolumePer100Mileage and distance-per-quantity units use MileagePerVolume. MPGE
            // appears in no branch, so it always takes the general path below.
            if (AppSett.consumptionUnitModulator == UnitConsumption.L100KM             &&
                    AppSett.volumeUnitModulator == UnitVolume.L                &&
                    AppSett.mileageUnitModulator == UnitMileage.KM                    )
            {
                // The formula objects take mileage first, the reverse of this method's parameter
                // order; swapping the arguments would silently give wrong figures.
                return VolumePer100Mileage.getConsumption(mileage, volume)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.MPG_UK         &&
                    AppSett.volumeUnitModulator == UnitVolume.G_UK             &&
                    AppSett.mileageUnitModulator == UnitMileage.MI                    )
            {
                return MileagePerVolume.getConsumption(mileage, volume)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.MPG_USA        &&
                    AppSett.volumeUnitModulator == UnitVolume.G_USA            &&
                    AppSett.mileageUnitModulator == UnitMileage.MI                    )
            {
                return MileagePerVolume.getConsumption(mileage, volume)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.KML             &&
                    AppSett.volumeUnitModulator == UnitVolume.L                &&
                    AppSett.mileageUnitModulator == UnitMileage.KM                    )
            {
                return MileagePerVolume.getConsumption(mileage, volume)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.ML             &&
                    AppSett.volumeUnitModulator == UnitVolume.L                &&
                    AppSett.mileageUnitModulator == UnitMileage.MI                    )
            {
                return MileagePerVolume.getConsumption(mileage, volume)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.KPG_UK         &&
                    AppSett.volumeUnitModulator == UnitVolume.G_UK             &&
                    AppSett.mileageUnitModulator == UnitMileage.KM                    )
            {
                return MileagePerVolume.getConsumption(mileage, volume)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.KPG_USA        &&
                    AppSett.volumeUnitModulator == UnitVolume.G_USA            &&
                    AppSett.mileageUnitModulator == UnitMileage.KM                    )
            {
                return MileagePerVolume.getConsumption(mileage, volume)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.KWH100KM      &&
                    AppSett.volumeUnitModulator == UnitVolume.KWH              &&
                    AppSett.mileageUnitModulator == UnitMileage.KM                    )
            {
                return VolumePer100Mileage.getConsumption(mileage, volume)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.KWH100MI      &&
                    AppSett.volumeUnitModulator == UnitVolume.KWH              &&
                    AppSett.mileageUnitModulator == UnitMileage.MI                    )
            {
                return VolumePer100Mileage.getConsumption(mileage, volume)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.KMKWH          &&
                    AppSett.volumeUnitModulator == UnitVolume.KWH              &&
                    AppSett.mileageUnitModulator == UnitMileage.KM                    )
            {
                return MileagePerVolume.getConsumption(mileage, volume)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.MPKWH          &&
                    AppSett.volumeUnitModulator == UnitVolume.KWH              &&
                    AppSett.mileageUnitModulator == UnitMileage.MI                    )
            {
                return MileagePerVolume.getConsumption(mileage, volume)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.KG100KM       &&
                    AppSett.volumeUnitModulator == UnitVolume.KG               &&
                    AppSett.mileageUnitModulator == UnitMileage.KM                    )
            {
                return VolumePer100Mileage.getConsumption(mileage, volume)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.KG100MI       &&
                    AppSett.volumeUnitModulator == UnitVolume.KG               &&
                    AppSett.mileageUnitModulator == UnitMileage.MI                    )
            {
                return VolumePer100Mileage.getConsumption(mileage, volume)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.M3100KM       &&
                    AppSett.volumeUnitModulator == UnitVolume.M3               &&
                    AppSett.mileageUnitModulator == UnitMileage.KM                    )
            {
                return VolumePer100Mileage.getConsumption(mileage, volume)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.M3100MI       &&
                    AppSett.volumeUnitModulator == UnitVolume.M3               &&
                    AppSett.mileageUnitModulator == UnitMileage.MI                    )
            {
                return VolumePer100Mileage.getConsumption(mileage, volume)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.KMKG           &&
                    AppSett.volumeUnitModulator == UnitVolume.KG               &&
                    AppSett.mileageUnitModulator == UnitMileage.KM                    )
            {
                return MileagePerVolume.getConsumption(mileage, volume)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.MPKG           &&
                    AppSett.volumeUnitModulator == UnitVolume.KG               &&
                    AppSett.mileageUnitModulator == UnitMileage.MI                    )
            {
                return MileagePerVolume.getConsumption(mileage, volume)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.KMM3           &&
                    AppSett.volumeUnitModulator == UnitVolume.M3               &&
                    AppSett.mileageUnitModulator == UnitMileage.KM                    )
            {
                return MileagePerVolume.getConsumption(mileage, volume)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.MPM3           &&
                    AppSett.volumeUnitModulator == UnitVolume.M3               &&
                    AppSett.mileageUnitModulator == UnitMileage.MI                    )
            {
                return MileagePerVolume.getConsumption(mileage, volume)
            }

            else {
                // Mixed settings path. For example, with L100KM, G_USA and MI, 10 gal over 200 mi
                // becomes 37.85 L and 321.8 km.
                val volumeL   = getVolumeL(volume, AppSett.volumeUnitModulator)
                val mileageKm = getMileageKm(mileage, AppSett.mileageUnitModulator)
                // Continuing the example, 37.85 * 100 / 321.8 is about 11.76 L/100km.
                val consumptionL100KM = VolumePer100Mileage.getConsumption(mileageKm, volumeL)
                // Recasts the base value into the configured consumption unit, which for L100KM
                // leaves it as is. With MPG_USA instead, 11.76 would become 235 / 11.76, about
                // 19.98.
                return getConsumptionFromL100KM(consumptionL100KM, AppSett.consumptionUnitModulator)
            }
        }
    }

    /**
     * Overload for whole-number distances. Conversion from Int to Float is exact only up to
     * 16,777,216; larger distances are rounded.
     */
    fun calcVolume(mileage: Int, consumption: Float): Float {
        return calcVolume(mileage.toFloat(), consumption)
    }

    /**
     * Computes the quantity needed to cover a distance at a given consumption, both in AppSett
     * units, and returns it in the configured volume unit. A non-positive consumption or mileage
     * gives 0.
     */
    fun calcVolume(mileage: Float, consumption: Float): Float {
        if (consumption <= 0 || mileage <= 0)
            return 0F

        else {
            // Uses the same matching-unit shortcuts as calcConsumption. Here the formula objects
            // take consumption before mileage, matching their getVolume signatures.
            if (AppSett.consumptionUnitModulator == UnitConsumption.L100KM             &&
                    AppSett.volumeUnitModulator == UnitVolume.L                &&
                    AppSett.mileageUnitModulator == UnitMileage.KM                    )
            {
                return VolumePer100Mileage.getVolume(consumption, mileage)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.MPG_UK         &&
                    AppSett.volumeUnitModulator == UnitVolume.G_UK             &&
                    AppSett.mileageUnitModulator == UnitMileage.MI                    )
            {
                return MileagePerVolume.getVolume(consumption, mileage)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.MPG_USA        &&
                    AppSett.volumeUnitModulator == UnitVolume.G_USA            &&
                    AppSett.mileageUnitModulator == UnitMileage.MI                    )
            {
                return MileagePerVolume.getVolume(consumption, mileage)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.KML             &&
                    AppSett.volumeUnitModulator == UnitVolume.L                &&
                    AppSett.mileageUnitModulator == UnitMileage.KM                    )
            {
                return MileagePerVolume.getVolume(consumption, mileage)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.ML             &&
                    AppSett.volumeUnitModulator == UnitVolume.L                &&
                    AppSett.mileageUnitModulator == UnitMileage.MI                    )
            {
                return MileagePerVolume.getVolume(consumption, mileage)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.KPG_UK         &&
                    AppSett.volumeUnitModulator == UnitVolume.G_UK             &&
                    AppSett.mileageUnitModulator == UnitMileage.KM                    )
            {
                return MileagePerVolume.getVolume(consumption, mileage)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.KPG_USA        &&
                    AppSett.volumeUnitModulator == UnitVolume.G_USA            &&
                    AppSett.mileageUnitModulator == UnitMileage.KM                    )
            {
                return MileagePerVolume.getVolume(consumption, mileage)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.KWH100KM      &&
                    AppSett.volumeUnitModulator == UnitVolume.KWH              &&
                    AppSett.mileageUnitModulator == UnitMileage.KM                    )
            {
                return VolumePer100Mileage.getVolume(consumption, mileage)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.KWH100MI      &&
                    AppSett.volumeUnitModulator == UnitVolume.KWH              &&
                    AppSett.mileageUnitModulator == UnitMileage.MI                    )
            {
                return VolumePer100Mileage.getVolume(consumption, mileage)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.KMKWH          &&
                    AppSett.volumeUnitModulator == UnitVolume.KWH              &&
                    AppSett.mileageUnitModulator == UnitMileage.KM                    )
            {
                return MileagePerVolume.getVolume(consumption, mileage)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.MPKWH          &&
                    AppSett.volumeUnitModulator == UnitVolume.KWH              &&
                    AppSett.mileageUnitModulator == UnitMileage.MI                    )
            {
                return MileagePerVolume.getVolume(consumption, mileage)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.KG100KM       &&
                    AppSett.volumeUnitModulator == UnitVolume.KG               &&
                    AppSett.mileageUnitModulator == UnitMileage.KM                    )
            {
                return VolumePer100Mileage.getVolume(consumption, mileage)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.KG100MI       &&
                    AppSett.volumeUnitModulator == UnitVolume.KG               &&
                    AppSett.mileageUnitModulator == UnitMileage.MI                    )
            {
                return VolumePer100Mileage.getVolume(consumption, mileage)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.M3100KM       &&
                    AppSett.volumeUnitModulator == UnitVolume.M3               &&
                    AppSett.mileageUnitModulator == UnitMileage.KM                    )
            {
                return VolumePer100Mileage.getVolume(consumption, mileage)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.M3100MI       &&
                    AppSett.volumeUnitModulator == UnitVolume.M3               &&
                    AppSett.mileageUnitModulator == UnitMileage.MI                    )
            {
                return VolumePer100Mileage.getVolume(consumption, mileage)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.KMKG           &&
                    AppSett.volumeUnitModulator == UnitVolume.KG               &&
                    AppSett.mileageUnitModulator == UnitMileage.KM                    )
            {
                return MileagePerVolume.getVolume(consumption, mileage)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.MPKG           &&
                    AppSett.volumeUnitModulator == UnitVolume.KG               &&
                    AppSett.mileageUnitModulator == UnitMileage.MI                    )
            {
                return MileagePerVolume.getVolume(consumption, mileage)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.KMM3           &&
                    AppSett.volumeUnitModulator == UnitVolume.M3               &&
                    AppSett.mileageUnitModulator == UnitMileage.KM                    )
            {
                return MileagePerVolume.getVolume(consumption, mileage)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.MPM3           &&
                    AppSett.volumeUnitModulator == UnitVolume.M3               &&
                    AppSett.mileageUnitModulator == UnitMileage.MI                    )
            {
                return MileagePerVolume.getVolume(consumption, mileage)
            }

            else {
                // General path: consumption and distance are normalized to L/100km and km, the
                // liters are computed, then the result is converted to the volume unit. Example
                // with MPG_USA, L and MI: 23.5 mpg becomes 10 L/100km and 100 mi becomes 160.9 km.
                val consumptionL100KM = getConsumptionL100KM(consumption, AppSett.consumptionUnitModulator)
                val mileageKm = getMileageKm(mileage, AppSett.mileageUnitModulator)
                // Continuing the example, 160.9 * 10 / 100 gives 16.09 L, which getVolumeFromL
                // returns unchanged because the volume unit is L.
                val volumeL = VolumePer100Mileage.getVolume(consumptionL100KM, mileageKm)
                return getVolumeFromL(volumeL, AppSett.volumeUnitModulator)
            }
        }
    }

    /**
     * Computes the distance reachable with a quantity at a given consumption, in AppSett units,
     * and returns it in the configured distance unit. A non-positive consumption or volume gives
     * 0.
     */
    fun calcMileage(volume: Float, consumption: Float): Float {
        if (consumption <= 0 || volume <= 0)
            return 0F

        else {
            // These shortcut branches mirror calcConsumption's triples. MPGE and any mixed
            // combination fall through to the general path.
            if (AppSett.consumptionUnitModulator == UnitConsumption.L100KM             &&
                    AppSett.volumeUnitModulator == UnitVolume.L                &&
                    AppSett.mileageUnitModulator == UnitMileage.KM                    )
            {
                // getMileage takes consumption first, then volume, the reverse of this method's
                // parameters.
                return VolumePer100Mileage.getMileage(consumption, volume)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.MPG_UK         &&
                    AppSett.volumeUnitModulator == UnitVolume.G_UK             &&
                    AppSett.mileageUnitModulator == UnitMileage.MI                    )
            {
                return MileagePerVolume.getMileage(consumption, volume)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.MPG_USA        &&
                    AppSett.volumeUnitModulator == UnitVolume.G_USA            &&
                    AppSett.mileageUnitModulator == UnitMileage.MI                    )
            {
                return MileagePerVolume.getMileage(consumption, volume)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.KML             &&
                    AppSett.volumeUnitModulator == UnitVolume.L                &&
                    AppSett.mileageUnitModulator == UnitMileage.KM                    )
            {
                return MileagePerVolume.getMileage(consumption, volume)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.ML             &&
                    AppSett.volumeUnitModulator == UnitVolume.L                &&
                    AppSett.mileageUnitModulator == UnitMileage.MI                    )
            {
                return MileagePerVolume.getMileage(consumption, volume)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.KPG_UK         &&
                    AppSett.volumeUnitModulator == UnitVolume.G_UK             &&
                    AppSett.mileageUnitModulator == UnitMileage.KM                    )
            {
                return MileagePerVolume.getMileage(consumption, volume)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.KPG_USA        &&
                    AppSett.volumeUnitModulator == UnitVolume.G_USA            &&
                    AppSett.mileageUnitModulator == UnitMileage.KM                    )
            {
                return MileagePerVolume.getMileage(consumption, volume)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.KWH100KM      &&
                    AppSett.volumeUnitModulator == UnitVolume.KWH              &&
                    AppSett.mileageUnitModulator == UnitMileage.KM                    )
            {
                return VolumePer100Mileage.getMileage(consumption, volume)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.KWH100MI      &&
                    AppSett.volumeUnitModulator == UnitVolume.KWH              &&
                    AppSett.mileageUnitModulator == UnitMileage.MI                    )
            {
                return VolumePer100Mileage.getMileage(consumption, volume)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.KMKWH          &&
                    AppSett.volumeUnitModulator == UnitVolume.KWH              &&
                    AppSett.mileageUnitModulator == UnitMileage.KM                    )
            {
                return MileagePerVolume.getMileage(consumption, volume)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.MPKWH          &&
                    AppSett.volumeUnitModulator == UnitVolume.KWH              &&
                    AppSett.mileageUnitModulator == UnitMileage.MI                    )
            {
                return MileagePerVolume.getMileage(consumption, volume)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.KG100KM       &&
                    AppSett.volumeUnitModulator == UnitVolume.KG               &&
                    AppSett.mileageUnitModulator == UnitMileage.KM                    )
            {
                return VolumePer100Mileage.getMileage(consumption, volume)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.KG100MI       &&
                    AppSett.volumeUnitModulator == UnitVolume.KG               &&
                    AppSett.mileageUnitModulator == UnitMileage.MI                    )
            {
                return VolumePer100Mileage.getMileage(consumption, volume)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.M3100KM       &&
                    AppSett.volumeUnitModulator == UnitVolume.M3               &&
                    AppSett.mileageUnitModulator == UnitMileage.KM                    )
            {
                return VolumePer100Mileage.getMileage(consumption, volume)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.M3100MI       &&
                    AppSett.volumeUnitModulator == UnitVolume.M3               &&
                    AppSett.mileageUnitModulator == UnitMileage.MI                    )
            {
                return VolumePer100Mileage.getMileage(consumption, volume)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.KMKG           &&
                    AppSett.volumeUnitModulator == UnitVolume.KG               &&
                    AppSett.mileageUnitModulator == UnitMileage.KM                    )
            {
                return MileagePerVolume.getMileage(consumption, volume)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.MPKG           &&
                    AppSett.volumeUnitModulator == UnitVolume.KG               &&
                    AppSett.mileageUnitModulator == UnitMileage.MI                    )
            {
                return MileagePerVolume.getMileage(consumption, volume)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.KMM3           &&
                    AppSett.volumeUnitModulator == UnitVolume.M3               &&
                    AppSett.mileageUnitModulator == UnitMileage.KM                    )
            {
                return MileagePerVolume.getMileage(consumption, volume)
            }

            else if (AppSett.consumptionUnitModulator == UnitConsumption.MPM3           &&
                    AppSett.volumeUnitModulator == UnitVolume.M3               &&
                    AppSett.mileageUnitModulator == UnitMileage.MI                    )
            {
                return MileagePerVolume.getMileage(consumption, volume)
            }

            else {
                // General path example: with L100KM, G_UK and KM, which matches no shortcut
                // because L100KM is paired only with L, 10 G_UK becomes 45.46 L.
                val volumeL = getVolumeL(volume, AppSett.volumeUnitModulator)
                val consumptionL100KM = getConsumptionL100KM(consumption, AppSett.consumptionUnitModulator)
                // Continuing the example, 45.46 * 100 / 6 at 6 L/100km is about 757.7 km.
                // getMileageFromKm then returns it unchanged for KM, or divides it by 1.6090 for
                // MI.
                val mileageKm = VolumePer100Mileage.getMileage(consumptionL100KM, volumeL)
                return getMileageFromKm(mileageKm, AppSett.mileageUnitModulator)
            }
        }
    }

}
