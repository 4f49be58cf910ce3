/*
 * Predicate that is true for projects whose isFinished flag is set.
 */
package com.solvotor.extam.ui

import com.solvotor.extam.data.ProjectDataList

object GetProjectsFinishedFilter : (ProjectDataList) -> Boolean {
    override fun invoke(projectList: ProjectDataList) = projectList.isFinished
}
