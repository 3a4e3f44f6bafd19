/*
 * Helpers for chart series built on MPAndroidChart Entry lists and ChartData arrays. The Entry
 * helpers walk a series from its last entry backwards, and the ChartData helpers clear, sort or
 * align a whole set of series. initAxis has a required order: clean the points, find the shared x
 * range, call each series' own initAxis, then copy the dates, labels and order bounds from one
 * series to all the others.
 */
package kb2.soft.carexpenses.chart

import com.github.mikephil.charting.data.Entry

object ChartUtils {


    fun clear(dataArray:Array<ChartData>?)
    {
        // A null or empty array does nothing.
        if (dataArray == null || dataArray.size == 0)
            return
        for (data in dataArray) {
            data.clear()
        }
    }

    // Walks from the end and returns the x index at which more than uniqCount unique values have been seen
    fun foundIndexForUniqValues(yVals:ArrayList<Entry>, uniqCount: Int, sameEnabled: Boolean):Int
    {
        // Early exit: an empty list with uniqCount 0 also returns 0.
        if (yVals.size < uniqCount)
            return 0
        var curUniqXIndex=0
        var uniqXCount=0
        var prevXIndex=-1
        // With prevVal starting at -1, a last entry valued exactly -1 is counted only when
        // sameEnabled is set.
        var prevVal:Float=-1.0F
        for (i in yVals.size-1 downTo 0)
        {
            // This check runs before counting, so the result is the x index of the entry that
            // pushed the count to uniqCount+1. For example, with distinct values at x 0..4 and
            // uniqCount 2, it returns 2. If the count never gets that high, it returns the first
            // entry's x index.
            if (uniqXCount>uniqCount)
                break
            // The condition reduces to a new x index plus either a changed value or sameEnabled.
            if (yVals[i].xIndex!=prevXIndex && (yVals[i].`val`!=prevVal || sameEnabled && yVals[i].`val`==prevVal))
                uniqXCount++
            prevXIndex=yVals[i].xIndex
            prevVal=yVals[i].`val`
            curUniqXIndex=prevXIndex
        }
        return curUniqXIndex
    }

    fun getCountUniqValues(yVals:ArrayList<Entry>, sameEnabled: Boolean):Int
    {
        var uniqXCount=0
        var prevXIndex=-1
        var prevVal:Float=-1.0F
        for (i in yVals.size-1 downTo 0)
        {
            // The same rule as in foundIndexForUniqValues, applied to the whole list, so an empty
            // list gives 0.
            if (yVals[i].xIndex!=prevXIndex && (yVals[i].`val`!=prevVal || sameEnabled && yVals[i].`val`==prevVal))
                uniqXCount++
            prevXIndex=yVals[i].xIndex
            prevVal=yVals[i].`val`
        }
        return uniqXCount
    }

    fun getMaxForLast(yVals:ArrayList<Entry>, count: Int):Float
    {
        // Starting at 0 means all-negative values give 0. A count of 0 or less also gives 0. A
        // count larger than the list size throws IndexOutOfBoundsException.
        var result=0.0F
        for (i in 1..count)
        {
            if (yVals[yVals.size - i].`val` > result)
                result=yVals[yVals.size - i].`val`
        }
        return result
    }


    fun checkExistCountUniqValues(yVals:ArrayList<Entry>, uniqCount: Int, sameEnabled: Boolean):Boolean
    {
        var result=0
        var prevXIndex=-1
        var prevVal:Float=-1.0F
        for (i in yVals.size-1 downTo 0)
        {
            if (yVals[i].xIndex!=prevXIndex && (yVals[i].`val`!=prevVal || sameEnabled && yVals[i].`val`==prevVal))
                result++
            if (result>uniqCount)
                return true
            prevXIndex=yVals[i].xIndex
            prevVal=yVals[i].`val`
        }
        return false
    }

    // Linear extrapolation from the values at the last two distinct x indexes
    fun getPredictionValue(yVals:ArrayList<Entry>, maxValue:Float):Float
    {
        if (yVals.size <= 1)
            return 0.0F
        var pre=0.0F
        var last=0.0F
        var isLastFound=false
        var isPreFound=false
        // Because this starts at 0, a trailing entry at x index 0 is not picked up.
        var prevXIndex=0
        for (i in yVals.size-1 downTo 0)
        {
            if (!isLastFound && yVals[i].xIndex!=prevXIndex) {
                if (isPreFound) {
                    last = yVals[i].`val`
                    isLastFound = true
                } else {
                    pre = yVals[i].`val`
                    isPreFound = true
                }
            }
            prevXIndex=yVals[i].xIndex
            if (isLastFound)
                break
        }
        // pre*2-last equals pre+(pre-last). For example, pre 10 and last 8 give 12. If only one x
        // index is found, last stays 0.
        val resultValue=pre*2-last
        if (resultValue<0)
            return 0.0F
        // The cap applies only when maxValue is positive.
        if (maxValue>0 && resultValue>maxValue)
            return maxValue
        return resultValue
    }


    fun sortByName(dataArray:Array<ChartData?>?, firstIndex: Int):Array<ChartData?>?
    {
        if (dataArray==null || dataArray.size==0)
            return dataArray
        // The clone is a new array holding the same elements, so the caller's array is not
        // reordered.
        val newDataArray:Array<ChartData?> = dataArray.clone()
        if (firstIndex >= 0) {
            newDataArray[0] = dataArray[firstIndex]
        }
        val newList=ArrayList<ChartData>()
        for (i in 0 until dataArray.size) {
            if (firstIndex<0 || i != firstIndex)
                // A null element throws here, and firstIndex must be less than the size.
                newList.add(dataArray[i]!!)
        }
        newList.sortWith(Comparator { o1, o2 -> o1.legendName.compareTo(o2.legendName) })
        for (i in 0 until newList.size) {
            if (firstIndex >= 0)
                newDataArray[i + 1] = newList[i]
            else
                newDataArray[i]=newList[i]
        }
        return newDataArray
    }


    fun initAxis(dataArray:Array<ChartData?>?, chartKind:ChartKind, deleteMiddleZero: Boolean = false, deleteEndZero: Boolean = true, deleteSameMiddle: Boolean = true)
    {
        if (dataArray==null)
            return
        // Throws IllegalArgumentException if any element is null.
        val dataArray = dataArray.requireNoNulls()
        var iXStart=-1
        var iXFinish=-1
        for (data in dataArray)
        {
            if (deleteEndZero)
                data.cleanZeroPointsAtEnd()
            if (deleteMiddleZero)
                data.cleanZeroPointsInMiddle()
            if (deleteSameMiddle)
                data.cleanSamePointsInMiddle()

            // Only series with more than one point widen the range. If none qualify, -1 and -1 are
            // passed on.
            if (data.points.size>1)
            {
                for (i in 0 until data.points.size)
                {
                    // A stored value of 0 or less counts as unset, so the next point replaces it.
                    if (data.points[i].x<iXStart || iXStart<=0)
                        iXStart=data.points[i].x
                    if (data.points[i].x>iXFinish || iXFinish<=0)
                        iXFinish=data.points[i].x
                }
            }
        }
        for (data in dataArray) {
            data.initAxis(iXStart, iXFinish, chartKind)
        }
        var iMainIndex = 0
        var iMainDatesCount = 0
        var iLastOrder=0
        // lastOrder starts at 0 and firstOrder starts at 1000, so both bounds are clamped by these
        // starting values.
        var iFirstOrder=1000
        for (i in 0 until dataArray.size)
        {
            // The strict > means the first series with the most dates becomes the main one.
            if (dataArray[i].dates.size>iMainDatesCount) {
                iMainDatesCount = dataArray[i].dates.size
                iMainIndex = i
            }
            if (dataArray[i].lastOrder>iLastOrder)
                iLastOrder=dataArray[i].lastOrder
            if (dataArray[i].firstOrder<iFirstOrder)
                iFirstOrder=dataArray[i].firstOrder
        }
        for (i in 0 until dataArray.size)
        {
            if (iMainIndex!=i) {
                // The other series take the main series' dates and labels, so all series share one
                // x axis.
                dataArray[i].dates = dataArray[iMainIndex].dates
                dataArray[i].labels = dataArray[iMainIndex].labels
            }
            dataArray[i].lastOrder=iLastOrder
            dataArray[i].firstOrder=iFirstOrder
        }
    }

}
