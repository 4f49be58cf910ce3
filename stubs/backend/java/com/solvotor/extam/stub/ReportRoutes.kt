// Stand-in for the app's backend, for the Robolectric tests and the local start (not part of the app):
// the reports dashboard's summaries. The app gives no path for them; these are the plainest ones, named like
// their siblings, computed from the stored expenses (ExpenseRoutes) on every call.
package com.solvotor.extam.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.math.BigDecimal

private fun JsonObject.whole(key: String): Int = str(key)?.toDoubleOrNull()?.toInt() ?: 0
private fun JsonObject.money(key: String): BigDecimal = str(key)?.toBigDecimalOrNull() ?: BigDecimal.ZERO

internal fun StubBackend.reportRoutes() {
    /** The account's booked expenses (drafts and rejected ones left out), of one project when projectId is not 0. */
    fun booked(r: Req): List<JsonObject> {
        val account = r.q("accountId")?.toIntOrNull() ?: 0
        val project = r.q("projectId")?.toIntOrNull() ?: 0
        return expenseState.expenses.values.filter { e ->
            e.whole("ActionType") !in listOf(0, 5) && e.whole("AccountId") == account && (project == 0 || e.whole("ProjectId") == project)
        }
    }

    /** Rows of a name and its summed amount, largest first; record > 0 keeps that many. */
    fun summary(sums: Map<String, Pair<String, BigDecimal>>, idKey: String, nameKey: String, record: Int): JsonArray {
        val rows = sums.entries.sortedByDescending { it.value.second }.let { if (record > 0) it.take(record) else it }
        return JsonArray().also { a ->
            rows.forEach { (id, v) ->
                a.add(JsonObject().apply {
                    if (idKey.isNotEmpty()) addProperty(idKey, id)
                    addProperty(nameKey, v.first); addProperty("Amount", v.second.toPlainString())
                })
            }
        }
    }

    // Spending per category: Data [{CategoryId, ExpenseHead, Amount}] (read as ExpenseList).
    get("Commons/GetExpenseHeadWiseSummary") { r ->
        val sums = LinkedHashMap<String, Pair<String, BigDecimal>>()
        booked(r).forEach { e ->
            val id = e.whole("CategoryId").toString()
            val old = sums[id]?.second ?: BigDecimal.ZERO
            sums[id] = (e.str("ExpenseHead") ?: "") to old.add(e.money("Amount"))
        }
        val rows = summary(sums, "CategoryId", "ExpenseHead", 0)
        ok(rows, total = rows.size())
    }

    // Spending per item of the itemised expenses: Data [{ItemName, Amount}]; record = how many (0 = all).
    get("Commons/GetItemsSummary") { r ->
        val sums = LinkedHashMap<String, Pair<String, BigDecimal>>()
        booked(r).forEach { e ->
            e.get("ItemList")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject }?.forEach { i ->
                val name = i.str("ItemName")?.trim().orEmpty()
                if (name.isNotEmpty()) {
                    val key = name.lowercase()
                    val old = sums[key]?.second ?: BigDecimal.ZERO
                    sums[key] = (sums[key]?.first ?: name) to old.add(i.money("Amount"))
                }
            }
        }
        val rows = summary(sums, "", "ItemName", r.q("record")?.toIntOrNull() ?: 0)
        ok(rows, total = rows.size())
    }
}
