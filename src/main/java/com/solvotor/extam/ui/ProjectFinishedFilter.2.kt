package com.solvotor.extam.ui

import com.solvotor.extam.data.ProjectDataList

/**
 * Predicate that is true for projects already marked finished.
 */
private object ProjectFinishedFilter : Function1<ProjectDataList, Boolean> {
    override fun invoke(p1: ProjectDataList) = p1.isFinished
}
