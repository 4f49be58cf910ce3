/*
 * Predicate that returns true for a finished project, read straight from its isFinished flag.
 */
package com.solvotor.extam.ui

import com.solvotor.extam.data.ProjectDataList

internal object CreateUpdatePaymentReceiveFinishedProjectFilter :
    (ProjectDataList) -> Boolean {
    override fun invoke(item: ProjectDataList): Boolean {
        return item.isFinished
    }
}
