/*
 * Predicate that keeps only projects whose isFinished flag is true.
 */
package com.solvotor.extam.fragment

import com.solvotor.extam.data.ProjectDataList

internal object FinishedProjectFilter : (ProjectDataList) -> Boolean {
    override fun invoke(item: ProjectDataList): Boolean {
        return item.isFinished
    }
}
