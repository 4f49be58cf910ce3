/*
 * Holds fixed lookup tables for month and year pickers and for colour choices. Each table is built
 * once, when CommonData is first used. DateFormatSymbols.months returns thirteen entries, so
 * take(12) keeps only the twelve calendar months.
 */
package com.solvotor.extam.utils

import com.solvotor.extam.R
import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.Locale

object CommonData {

    /** The month names of the default locale, January first, as DateFormatSymbols gives them. */
    val monthArray: Array<String> = DateFormatSymbols(Locale.getDefault()).months.take(12).toTypedArray()

    /**
     * Holds one Int per year from 2019 through the year current when CommonData was first used.
     */
    val yearArray: Array<Int> = (2019..Calendar.getInstance().get(Calendar.YEAR)).toList().toTypedArray()

    /**
     * Forty colour resource ids. colorList also has forty entries, so an index valid in one is
     * valid in the other.
     */
    val colors: IntArray = intArrayOf(
        R.color.one, R.color.two, R.color.three, R.color.four, R.color.five,
        R.color.six, R.color.seven, R.color.eight, R.color.nine, R.color.ten,
        R.color.eleven, R.color.twelve, R.color.thirteen, R.color.fourteen, R.color.fifteen,
        R.color.sixteen, R.color.seventeen, R.color.eighteen, R.color.nineteen, R.color.twenty,
        R.color.twentyOne, R.color.twentyTwo, R.color.twentyThree, R.color.twentyFour, R.color.twentyFive,
        R.color.twentySix, R.color.twentySeven, R.color.twentyEight, R.color.twentyNine, R.color.thirty,
        R.color.thirtyOne, R.color.thirtyTwo, R.color.thirtyThree, R.color.thirtyFour, R.color.thirtyFive,
        R.color.thirtySix, R.color.thirtySeven, R.color.thirtyEight, R.color.thirtyNine, R.color.forty
    )

    /** The same colours as [colors], as the codes categories store. */
    val colorList: Array<String> = arrayOf(
        "#F44336", "#E91E63", "#9C27B0", "#673AB7", "#3F51B5", "#2196F3", "#03A9F4", "#00BCD4",
        "#009688", "#4CAF50", "#8BC34A", "#CDDC39", "#FFEB3B", "#FFC107", "#FF9800", "#FF5722",
        "#795548", "#9E9E9E", "#607D8B", "#B71C1C", "#880E4F", "#4A148C", "#311B92", "#1A237E",
        "#01579B", "#006064", "#004D40", "#1B5E20", "#33691E", "#827717", "#F57F17", "#FF6F00",
        "#E65100", "#BF360C", "#3E2723", "#263238", "#EF9A9A", "#90CAF9", "#A5D6A7", "#CE93D8"
    )
}
