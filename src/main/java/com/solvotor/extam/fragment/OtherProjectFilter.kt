/*
 * Keeps projects whose projectId differs from the shared ReportsFragment.projectId selection.
 */
package com.solvotor.extam.fragment

import com.solvotor.extam.data.ProjectDataList

internal object OtherProjectFilter :
    (ProjectDataList) -> Boolean {
    override fun invoke(item: ProjectDataList): Boolean {
        return item.projectId != ReportsFragment.projectId
    }
}
