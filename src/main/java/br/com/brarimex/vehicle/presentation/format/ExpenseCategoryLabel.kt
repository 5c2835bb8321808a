/*
 * Maps a stored English expense category to its display string resource; matching is exact and
 * case-sensitive, and any unlisted name gets the "other" label.
 */
package br.com.brarimex.vehicle.presentation.format

import androidx.annotation.StringRes
import br.com.brarimex.vehicle.R

@StringRes
fun expenseCategoryLabelRes(category: String): Int =
    when (category) {
        "Maintenance" -> R.string.expense_category_maintenance
        "Tax" -> R.string.expense_category_tax
        "Tolls" -> R.string.expense_category_tolls
        "Parking" -> R.string.expense_category_parking
        "Insurance" -> R.string.expense_category_insurance
        "Fuel" -> R.string.expense_category_fuel
        else -> R.string.expense_category_other
    }
