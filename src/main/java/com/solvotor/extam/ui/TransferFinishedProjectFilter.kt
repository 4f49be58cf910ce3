/*
 * Predicate that is true exactly for project entries whose isFinished is set.
 */
package com.solvotor.extam.ui

import com.solvotor.extam.data.ProjectDataList

internal object TransferFinishedProjectFilter : Function1<ProjectDataList, Boolean> {

	override fun invoke(it: ProjectDataList): Boolean {
		return it.isFinished
	}
}
