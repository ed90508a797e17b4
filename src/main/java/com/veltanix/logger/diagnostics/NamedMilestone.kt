package com.veltanix.logger.diagnostics

/** A [FlowDigest.Milestone] identified only by its label. */
data class NamedMilestone(override val label: String) : FlowDigest.Milestone
